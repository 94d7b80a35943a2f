/* Stand-in for the Bukkit API: a connected player, whose state the stand-in server and tests drive. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Consumer<String> out;
    private final Set<String> ops;
    private final Map<String, Boolean> perms;
    private final List<String> received = new CopyOnWriteArrayList<>(), sounds = new CopyOnWriteArrayList<>();
    private final Map<Entity, Set<Plugin>> hidden = new ConcurrentHashMap<>();
    private final Set<PotionEffectType> effects = ConcurrentHashMap.newKeySet();
    private volatile String displayName, listName;
    private volatile boolean online = true, dead, sneaking, invisible, vanished;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Scoreboard scoreboard;

    /**
     * @param out prints a line on the server output
     * @param ops lower-case names of the operators (shared with the server)
     * @param perms this player's explicit permission nodes, lower case (shared with the server)
     */
    public Player(String name, Location at, Scoreboard board, Consumer<String> out, Set<String> ops, Map<String, Boolean> perms) {
        super(offlineId(name), at);
        this.name = name; this.scoreboard = board; this.out = out; this.ops = ops; this.perms = perms;
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }

    /** Stand-in: the player left; isOnline and isValid turn false. */
    public void quit() { online = false; remove(); }

    public String getDisplayName() { return displayName == null ? name : displayName; }
    public void setDisplayName(String n) { displayName = n; }
    public String getPlayerListName() { return listName == null ? name : listName; }
    public void setPlayerListName(String n) { listName = n; }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        received.add(message);
        out.accept("[to " + name + "] " + message);
    }

    /** Stand-in: every message this player got (component lines as printed, broadcasts too). */
    public List<String> received() { return received; }
    /** Stand-in: every sound played to this player. */
    public List<String> sounds() { return sounds; }

    public void playSound(Location at, String sound, float volume, float pitch) {
        sounds.add(sound);
        out.accept("[sound " + name + "] " + sound);
    }

    @Override public boolean isOp() { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    /** Explicit grant or deny first, then the default a loaded plugin.yml gives the node, else op. */
    @Override
    public boolean hasPermission(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean set = perms.get(key);
        if (set != null) return set;
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            String d = p.getDescription().getPermissionDefault(key);
            if (d == null) continue;
            return switch (d.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "")) {
                case "true" -> true;
                case "false" -> false;
                case "notop", "!op", "notoperator", "!operator", "nonop" -> !isOp();
                default -> isOp();
            };
        }
        return isOp();
    }

    public boolean isDead() { return dead; }
    /** Stand-in: marks the player dead or alive. */
    public void setDead(boolean d) { dead = d; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean s) { sneaking = s; }
    public boolean isInvisible() { return invisible; }
    public GameMode getGameMode() { return gameMode; }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.contains(type); }
    public double getHeight() { return 1.8; }

    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard board) {
        if (board == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        scoreboard = board;
    }

    /** Stand-in: a vanished player is seen by nobody else. */
    public void setVanished(boolean v) { vanished = v; }

    public void hideEntity(Plugin plugin, Entity e) { hidden.computeIfAbsent(e, k -> ConcurrentHashMap.newKeySet()).add(plugin); }

    public void showEntity(Plugin plugin, Entity e) {
        Set<Plugin> by = hidden.get(e);
        if (by != null && by.remove(plugin) && by.isEmpty()) hidden.remove(e);
    }

    public boolean canSee(Entity e) {
        if (e == this) return true;
        if (e instanceof Player p && p.vanished) return false;
        return !hidden.containsKey(e);
    }

    public boolean canSee(Player p) { return canSee((Entity) p); }

    @Override public String toString() { return "Player{" + name + "}"; }
}
