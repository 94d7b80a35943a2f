/* Stand-in for the Bukkit API: a display entity. */
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private volatile Billboard billboard = Billboard.FIXED;
    private volatile int teleportDuration;

    protected Display(Location at) { super(UUID.randomUUID(), at); }

    public void setBillboard(Billboard b) { billboard = b; }
    /**
     * Unchecked here; the server rejects values outside 0 to 59.
     */
    public void setTeleportDuration(int ticks) { teleportDuration = ticks; }
}
