/* Stand-in for the Bukkit API: a login about to happen, called off the main thread. */
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final UUID id;

    public AsyncPlayerPreLoginEvent(String name, UUID id) { this.name = name; this.id = id; }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    /** Nothing in the stand-in refuses a login. */
    public Result getLoginResult() { return Result.ALLOWED; }
}
