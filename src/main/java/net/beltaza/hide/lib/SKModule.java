/*
 * Shared JavaPlugin base that lets a subclass disable itself and check that a command from the
 * global command map is its own.
 */
package net.beltaza.hide.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for the plugins of this family.
 */
public abstract class SKModule extends JavaPlugin {

    /**
     * Switches this plugin off.
     */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether {@code command} belongs to THIS plugin.
     *
     * <p>The command map is global, so {@code getServer().getPluginCommand(...)}
     * can return a command that a different plugin registered. Comparing the
     * owner settles it.
     */
    protected final boolean owns(PluginCommand command) {
        // A null command yields false, and ownership is tested against this very instance, so a
        // same-named command registered by another plugin is rejected.
        return command != null && this.equals(command.getPlugin());
    }
}
