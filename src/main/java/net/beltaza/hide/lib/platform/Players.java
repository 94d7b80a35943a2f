/*
 * Walks the online players on their own regions, and lists the names a sender may see, for tab
 * completion.
 */
package net.beltaza.hide.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Helpers over the online players.
 */
public final class Players {

    private Players() {
    }

    /** Runs the action for every online player, each on that player's region. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    /** Names of the online players the sender can see; the console sees everyone. */
    public static List<String> visibleNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!(sender instanceof Player viewer) || viewer.canSee(player)) names.add(player.getName());
        }
        return names;
    }
}
