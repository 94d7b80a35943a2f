/* Stand-in for the Bukkit API: a login about to happen, called off the main thread. */
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.event.Event;

public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final UUID id;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID id) { super(true); this.name = name; this.id = id; }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public Result getLoginResult() { return result; }
    public String getKickMessage() { return kickMessage; }
    public void allow() { result = Result.ALLOWED; kickMessage = ""; }
}
