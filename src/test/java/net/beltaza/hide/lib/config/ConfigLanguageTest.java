/* Config files: the language folder chosen by config.yml, with English where no translation is shipped. */
package net.beltaza.hide.lib.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.beltaza.hide.standin.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLanguageTest {

    @Test
    void languageFolder(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("plugins/SKHide"));
        // The language value is trimmed and upper-cased, so ' de ' picks the lang/DE folder; with
        // no DE translation shipped, the English settings are written there and a warning is
        // printed.
        Files.writeString(dir.resolve("plugins/SKHide/config.yml"), "language: ' de '\n");
        StandInServer server = StandInServer.start(dir.toFile());
        server.loadFromClasspath();
        server.stop();
        assertTrue(Files.readString(dir.resolve("plugins/SKHide/lang/DE/settings.yml")).contains("mode: scramble"));
        assertTrue(String.join("\n", server.output()).contains("No DE translation shipped with this plugin - using English."));
    }
}
