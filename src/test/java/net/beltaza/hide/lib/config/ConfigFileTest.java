/* Config files: the old root file moved, missing options added and saved, a broken file left alone. */
package net.beltaza.hide.lib.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.beltaza.hide.standin.StandInServer;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    @TempDir
    Path dir;

    /**
     * Creates the parent folders; with null text the path comes back without any file being
     * written.
     */
    private Path file(String path, String text) throws Exception {
        Path file = dir.resolve("plugins/SKHide/" + path);
        Files.createDirectories(file.getParent());
        return text == null ? file : Files.writeString(file, text);
    }

    @Test
    void configFiles() throws Exception {
        // A settings.yml left at the plugin root; loading must move it to lang/EN and add the
        // shipped defaults and comments around the user's prefix.
        Path root = file("settings.yml", "prefix: 'X '\n");
        StandInServer server = StandInServer.start(dir.toFile());
        server.loadFromClasspath();
        Path settings = file("lang/EN/settings.yml", null);
        String text = Files.readString(settings);
        assertFalse(Files.exists(root));
        assertTrue(text.contains("prefix: 'X '") && text.contains("mode: scramble") && text.contains("# The alias pool"));
        String out = String.join("\n", server.output());
        assertTrue(out.contains("Moved settings.yml to lang/EN/settings.yml"));
        assertTrue(out.contains("Added new options to lang/EN/settings.yml"));
        server.stop();

        // A second start must keep the user's edited prefix rather than reset it.
        Files.writeString(settings, text.replace("'X '", "'Y '"));
        server = StandInServer.start(dir.toFile());
        server.loadFromClasspath();
        server.stop();
        assertTrue(Files.readString(settings).contains("prefix: 'Y '"));
    }

    @Test
    void brokenFileIsLeftAlone() throws Exception {
        // An unclosed flow list, so the YAML cannot be parsed.
        String broken = "prefix: [oops\n";
        Path settings = file("lang/EN/settings.yml", broken);
        StandInServer server = StandInServer.start(dir.toFile());
        Plugin plugin = server.loadFromClasspath();
        server.line("join Steve");
        server.line("op Steve");
        // The plugin still answers /hide even though its settings file was not loaded.
        server.line("as Steve hide");
        // Saving a file that failed to load must refuse to write, so the broken text survives
        // unchanged.
        new ConfigFile(plugin, "settings.yml").load(true).save();
        String out = String.join("\n", server.output());
        assertTrue(out.contains("lang/EN/settings.yml has a YAML error and was NOT loaded"));
        assertTrue(out.contains("[to Steve] §8[§7Hide§8] §7§7You are hidden as"));
        assertTrue(out.contains("Not writing lang/EN/settings.yml"));
        server.stop();
        assertEquals(broken, Files.readString(settings));
    }
}
