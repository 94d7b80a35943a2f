/* Stand-in for the Bukkit API: a player known by name and UUID, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    /**
     * The online player, or null. Typed OfflinePlayer here (Player narrows it) so that Java 17 accepts
     * the project's {@code offline.getPlayer() instanceof Player online}.
     */
    OfflinePlayer getPlayer();
}
