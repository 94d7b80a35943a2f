/* Stand-in for the Bukkit API: something with a place in a world, tags and its own scheduler. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    private volatile Location location;
    private volatile boolean valid = true, persistent = true;
    private final Set<String> tags = new CopyOnWriteArraySet<>();
    private final EntityScheduler scheduler = new EntityScheduler(this);

    protected Entity(UUID id, Location location) { this.id = id; this.location = location.clone(); }

    public UUID getUniqueId() { return id; }
    /** A copy; changing it moves nothing. */
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) {
        if (!valid) return false;
        World old = getWorld();
        location = to.clone();
        if (old != to.getWorld()) {
            if (old != null) old.drop(this);
            if (to.getWorld() != null) to.getWorld().add(this);
        }
        return true;
    }

    /** Gone for good: isValid turns false and the world forgets it. */
    public void remove() {
        valid = false;
        if (getWorld() != null) getWorld().drop(this);
    }

    public boolean isValid() { return valid; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public void setPersistent(boolean p) { persistent = p; }
    public EntityScheduler getScheduler() { return scheduler; }
}
