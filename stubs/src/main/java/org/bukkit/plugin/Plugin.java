/* Stand-in for the Bukkit API: a loaded plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

public interface Plugin extends TabExecutor {
    String getName();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    File getDataFolder();
    /** A file packed with the plug-in, or null. */
    InputStream getResource(String path);
    void saveResource(String path, boolean replace);
    boolean isEnabled();
    Server getServer();
    void onLoad();
    void onEnable();
    void onDisable();
}
