/* Stand-in for the Bukkit API: a player joined; a null message announces nothing. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private String message;

    public PlayerJoinEvent(Player player, String message) { super(player); this.message = message; }

    public String getJoinMessage() { return message; }
    public void setJoinMessage(String m) { message = m; }
}
