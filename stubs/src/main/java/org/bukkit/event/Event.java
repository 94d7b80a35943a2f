/* Stand-in for the Bukkit API: base of all events. */
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean async) { this.async = async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
