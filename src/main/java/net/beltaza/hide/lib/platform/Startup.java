/*
 * The one log line that says a plugin of this family is up.
 */
package net.beltaza.hide.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * Reports a finished start.
 */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plugin is up, with its name and version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " is enabled.");
    }
}
