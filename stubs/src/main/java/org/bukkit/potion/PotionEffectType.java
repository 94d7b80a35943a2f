/* Stand-in for the Bukkit API: a few potion effect types. */
package org.bukkit.potion;

/**
 * Only three types, unlike Bukkit's full set of effects.
 */
public final class PotionEffectType {
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
