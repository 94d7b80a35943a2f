/* Stand-in for the TAB API: TAB's view of an online player. */
package me.neznamy.tab.api;

import java.util.UUID;
import org.bukkit.entity.Player;

public class TabPlayer {
    private final Player player;

    TabPlayer(Player player) { this.player = player; }

    public String getName() { return player.getName(); }
    public UUID getUniqueId() { return player.getUniqueId(); }
    public boolean isLoaded() { return true; }
    public Object getPlayer() { return player; }
}
