/* Stand-in for the Bukkit API: a player died; a null message announces nothing. */
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private String message;

    public PlayerDeathEvent(Player player, String message) { this.player = player; this.message = message; }

    public Player getPlayer() { return player; }
    public String getDeathMessage() { return message; }
    public void setDeathMessage(String m) { message = m; }
}
