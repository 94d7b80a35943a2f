/*
 * Thin wrapper over the Bukkit plugin manager that returns a plugin instance by its name.
 */
package net.beltaza.hide.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds installed plugins through the Bukkit plugin manager.
 *
 * <p>This class just hands back the plugin instance if there is one, so a
 * module can ask whether a companion plugin is here.
 */
public final class SKLookup {

    private SKLookup() {
    }

    /**
     * @param name the plugin name as in its {@code plugin.yml}
     * @return the plugin instance if it is present, otherwise {@code null}
     */
    public static Plugin find(String name) {
        // Returns the plugin even when it is disabled; callers needing a running plugin must check
        // isEnabled.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
