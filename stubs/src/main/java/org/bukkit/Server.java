/* Stand-in for the Bukkit API: what the plug-ins ask of the server. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only the calls these plugins make; the real Bukkit Server interface has many more
 * members.
 */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    ScoreboardManager getScoreboardManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    World getWorld(String name);
    List<World> getWorlds();
    PluginCommand getPluginCommand(String label);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String line);
    int broadcastMessage(String message);
}
