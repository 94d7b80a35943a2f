/* Stand-in for the Bukkit API: dropping registered handlers (kept by the PluginManager). */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {}

    public static void unregisterAll(Listener listener) { Bukkit.getPluginManager().unregister(listener); }

    public static void unregisterAll(Plugin plugin) { Bukkit.getPluginManager().unregister(plugin); }
}
