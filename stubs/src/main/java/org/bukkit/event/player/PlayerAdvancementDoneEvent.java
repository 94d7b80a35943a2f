/* Stand-in for the Paper API: a player made an advancement; a null message announces nothing. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private Component message;

    public PlayerAdvancementDoneEvent(Player player, Component message) { super(player); this.message = message; }

    public Component message() { return message; }
    public void message(Component m) { message = m; }
}
