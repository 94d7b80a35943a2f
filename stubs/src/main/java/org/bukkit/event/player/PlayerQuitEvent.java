/* Stand-in for the Bukkit API: a player is leaving; a null message announces nothing. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private String message;

    public PlayerQuitEvent(Player player, String message) { super(player); this.message = message; }

    public String getQuitMessage() { return message; }
    public void setQuitMessage(String m) { message = m; }
}
