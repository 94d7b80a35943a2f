/* The library calls: SKLookup, SKModule and ConfigFile as other plugins of the family use them. */
package net.beltaza.hide.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.beltaza.hide.lib.config.ConfigFile;
import net.beltaza.hide.standin.StandInServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

    @Test
    void libraryCalls(@TempDir Path dir) throws Exception {
        // Only PlaceholderAPI is built in, so looking up TAB below gives null.
        StandInServer server = StandInServer.start(dir.toFile(), "PlaceholderAPI");
        SKModule plugin = (SKModule) server.loadFromClasspath();
        assertSame(plugin, SKLookup.find("SKHide"));
        assertNull(SKLookup.find("TAB"));
        // owns is true only for this plugin's own command: false for /papi, which PlaceholderAPI
        // owns, and false for null.
        assertTrue(plugin.owns(server.getPluginCommand("skhide")));
        assertFalse(plugin.owns(server.getPluginCommand("papi")));
        assertFalse(plugin.owns(null));

        ConfigFile local = new ConfigFile(plugin, "settings.yml");
        assertEquals("settings.yml", local.path());
        // A local file's real path sits under lang/EN/, while a shared one keeps the path it was
        // given.
        assertEquals("lang/EN/settings.yml", local.realPath());
        ConfigFile shared = ConfigFile.shared(plugin, "lang/EN/settings.yml");
        assertEquals(shared.path(), shared.realPath());
        Files.writeString(shared.file().toPath(), "names:\n  mode: alias\nskin: {}\n");
        // After load and save, names keeps only the written mode, while skin.enabled and the
        // unlisted leaks section are filled in.
        shared.load(true, "names", "skin").save();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(shared.file());
        assertEquals("alias", saved.getString("names.mode"));
        assertFalse(saved.contains("names.alias-format"));
        assertTrue(saved.contains("skin.enabled") && saved.contains("leaks.death"));

        // A disabled plugin is still returned by find.
        plugin.disableSelf();
        assertFalse(plugin.isEnabled());
        assertSame(plugin, SKLookup.find("SKHide"));
        server.stop();
    }
}
