/* Stand-in for the Bukkit API: a mutable position in a world. */
package org.bukkit;

import java.util.Locale;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }

    /**
     * Two locations that both have a null world are measured here, but Bukkit throws for a null
     * world; its message for different worlds also names both worlds.
     */
    public double distanceSquared(Location o) {
        if (o == null || o.world != world) throw new IllegalArgumentException("Cannot measure distance between different worlds");
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }

    @Override
    public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    /** x,y,z with one decimal, as the stand-in server prints positions. */
    @Override
    public String toString() { return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", x, y, z); }
}
