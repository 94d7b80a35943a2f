/*
 * Floats a non-persistent text display with each hidden player's shown name above their head and
 * moves it with them on every tick call. Displays are kept per player UUID together with the text
 * last written, so the entity is only touched when something changed. A display is respawned when
 * it becomes invalid, changes world or falls more than eight blocks behind. It stays hidden from
 * its own player, and every tenth pass (or after a spawn) it is hidden from or shown to other
 * viewers depending on whether they can see the player. hiddenFrom records exactly which viewers
 * were hidden, so each change calls hide or show only once.
 */
package net.beltaza.hide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.potion.PotionEffectType;

/**
 * Places a {@link TextDisplay} with the shown name over the head of every hidden player and
 * hides it from the player themselves and from viewers who cannot see that player.
 */
final class Overhead {

    /**
     * The scoreboard tag put on every display, which marks the entities made here.
     */
    static final String TAG = "skhide-name";

    private final HidePlugin plugin;

    /**
     * texts holds the last text written to each display, so setText is only called when the shown
     * name changes.
     */
    private final Map<UUID, TextDisplay> displays = new HashMap<>();
    private final Map<UUID, String> texts = new HashMap<>();
    /** The viewers the display has been hidden from - so it can be undone exactly. */
    private final Map<UUID, Set<UUID>> hiddenFrom = new HashMap<>();

    /**
     * ticks drives the ten-pass visibility cycle; spawned counts successful spawns.
     */
    private int ticks;
    int spawned;

    Overhead(HidePlugin plugin) {
        this.plugin = plugin;
    }

    /** Moves every display to its player; visibility is checked every tenth pass and after a new spawn. */
    void tick(Map<UUID, HidePlugin.Hidden> entries) {
        ticks++;
        boolean visibility = ticks % 10 == 0;
        double lift = plugin.settings().textHeight;

        // Displays of players that are no longer in entries are removed from the world and from
        // all maps.
        Iterator<Map.Entry<UUID, TextDisplay>> stale = displays.entrySet().iterator();
        while (stale.hasNext()) {
            Map.Entry<UUID, TextDisplay> entry = stale.next();
            if (!entries.containsKey(entry.getKey())) {
                entry.getValue().remove();
                hiddenFrom.remove(entry.getKey());
                texts.remove(entry.getKey());
                stale.remove();
            }
        }

        for (HidePlugin.Hidden hidden : entries.values()) {
            Player player = hidden.player;
            // An offline or unseen player loses the display; it is spawned again once shows()
            // holds.
            if (!player.isOnline() || !shows(player)) {
                remove(hidden.id);
                continue;
            }
            Location top = player.getLocation().add(0, player.getHeight() + lift, 0);
            top.setYaw(0f);         // the billboard turns to the viewer, the loc must not spin
            top.setPitch(0f);

            TextDisplay display = displays.get(hidden.id);
            // 64 is eight blocks squared. A display in another world or further away than that is
            // replaced instead of teleported.
            if (display == null || !display.isValid() || display.getWorld() != player.getWorld() || display.getLocation().distanceSquared(top) > 64) {
                remove(hidden.id);      // a move of more than eight blocks gets a new entity
                display = spawn(player, top, hidden.shown);
                if (display == null) {
                    continue;
                }
                displays.put(hidden.id, display);
                texts.put(hidden.id, hidden.shown);
                // A fresh display has an empty hiddenFrom set, so visibility is forced to hide it
                // from viewers who cannot see the player.
                visibility = true;
            } else {
                // 0.0001 squared is one hundredth of a block, which skips teleports for still
                // players.
                if (display.getLocation().distanceSquared(top) > 0.0001) {
                    display.teleport(top);
                }
                if (!hidden.shown.equals(texts.get(hidden.id))) {
                    display.setText(hidden.shown);
                    texts.put(hidden.id, hidden.shown);
                }
            }
            // While the player sneaks the text is not seen through blocks, like a vanilla nameplate.
            boolean open = !player.isSneaking();
            // The flag is only written when the sneaking state changed.
            if (display.isSeeThrough() != open) {
                display.setSeeThrough(open);
            }
            if (visibility) {
                visibility(player, display);
            }
        }
    }

    /** Whether the player is visible at all, so a name over the head makes sense. */
    private static boolean shows(Player player) {
        // A dead, spectating or invisible player, or one with the invisibility effect, gets no
        // display.
        return !player.isDead()
            && player.getGameMode() != GameMode.SPECTATOR
            && !player.isInvisible()
            && !player.hasPotionEffect(PotionEffectType.INVISIBILITY);
    }

    private TextDisplay spawn(Player player, Location top, String text) {
        World world = top.getWorld();
        if (world == null) {
            return null;
        }
        try {
            // not persistent, so the display is never saved with the world
            TextDisplay display = world.spawn(top, TextDisplay.class, td -> {
                td.setPersistent(false);
                td.setText(text);
                td.setBillboard(Display.Billboard.CENTER);      // always facing the viewer, like nameplates
                td.setTeleportDuration(3);                      // glides along instead of jumping
                td.setSeeThrough(true);
                td.setShadowed(false);
                td.setDefaultBackground(true);                  // the classic nameplate backdrop
                td.addScoreboardTag(TAG);
            });
            // The player never sees the text over their own head.
            player.hideEntity(plugin, display);
            spawned++;
            return display;
        } catch (RuntimeException e) {
            // On failure null is returned and the player is skipped in this pass; tick tries to
            // spawn again on the next pass.
            plugin.getLogger().warning("Could not place the name text over " + player.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Hides the display from viewers who cannot see the player, and shows it again once they can.
     */
    private void visibility(Player player, TextDisplay display) {
        // Only viewers in the player's world are checked; hide and show are only called when a
        // viewer's state changes.
        Set<UUID> handled = hiddenFrom.computeIfAbsent(player.getUniqueId(), id -> new HashSet<>());
        for (Player viewer : player.getWorld().getPlayers()) {
            if (viewer.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            boolean sees = viewer.canSee(player);
            // A viewer who reconnected is a new session that has not hidden the display yet.
            boolean wasHidden = handled.contains(viewer.getUniqueId()) && !viewer.canSee(display);
            if (!sees && !wasHidden) {
                viewer.hideEntity(plugin, display);
                handled.add(viewer.getUniqueId());
            } else if (sees && wasHidden) {
                viewer.showEntity(plugin, display);
                handled.remove(viewer.getUniqueId());
            }
        }
    }

    /**
     * Clears all state for the player, so a later spawn starts with a fresh hiddenFrom set.
     */
    void remove(UUID player) {
        TextDisplay display = displays.remove(player);
        hiddenFrom.remove(player);
        texts.remove(player);
        if (display != null && display.isValid()) {
            display.remove();
        }
    }

    void removeAll() {
        for (TextDisplay display : displays.values()) {
            if (display.isValid()) {
                display.remove();
            }
        }
        displays.clear();
        hiddenFrom.clear();
        texts.clear();
    }

    /**
     * Null when the player has no display.
     */
    TextDisplay displayOf(UUID player) {
        return displays.get(player);
    }
}
