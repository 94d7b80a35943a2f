/*
 * Keeps a concurrent map of hidden players and drives every change to their visible names from it.
 * Hiding always goes through hideLocal, which picks the names, records the player and calls
 * applyLocal, then queues a sweep on the global scheduler. show, reroll, reload and the join
 * restore reuse these same steps. The periodic sweep brings name tags, the tab hook and display
 * and tab-list names back in line with the map, and saves team changes through HideStore.
 * Pre-login caches the stored row in pending so join can restore without waiting for the writer
 * thread.
 */
package net.beltaza.hide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.hide.lib.platform.Players;
import net.beltaza.hide.lib.platform.Scheduler;
import net.beltaza.hide.lib.storage.StorageFactory;
import net.beltaza.hide.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/**
 * Runtime core of SK Hide. Config, storage, guards, scheduler tasks and the command.
 *
 * <p>Hidden players get a scrambled or alias name in chat and the tab list, and their name tag is
 * hidden through the scoreboard team {@code sk_hide} or, when TAB is present, through TAB.
 *
 * <p>State here is shared between region threads and timer ticks, which is why it is concurrent
 * and why player changes go through the scheduler.
 */
public final class HidePlugin extends HideBase {

    /** Current configuration, replaced as a whole on reload. */
    private volatile Settings settings;
    /**
     * Created in start, so it is null if start never got this far; stop checks for that.
     */
    private HideStore store;
    private NameTags tags;
    /**
     * Null when TabHook.find finds nothing; every use is guarded. When it owns the tab list or
     * name tags, the local writes for that part are skipped.
     */
    private TabHook tab;
    /**
     * Only built when Scheduler.folia() is false, so null here means no text over the head and no
     * per-tick timer.
     */
    private Overhead overhead;
    private HideListener listener;

    /**
     * Kept so stop can cancel them: sweep runs every 10 ticks, overheadTick every tick.
     */
    private Scheduler.Task sweepTask;
    private Scheduler.Task overheadTask;

    /** Everything we know about one hidden player. */
    static final class Hidden {
        final UUID id;
        final Player player;
        /**
         * Captured once at construction; used as the key for name tags, replacements and log
         * messages.
         */
        final String real;

        /**
         * Null unless the mode is ALIAS; random always has the same length as real, raw is the
         * formatted text before chat conversion, and shown is the converted text.
         */
        volatile String alias;
        volatile String random;
        volatile String raw;
        volatile String shown;

        /** Scoreboard team the player was on before being hidden. */
        volatile String prevTeam;

        /** The display and tab-list names found before ours, and the ones we set. */
        String displayBefore;
        /**
         * A null displayMine or listMine means we have not written that name, so restore has
         * nothing to undo.
         */
        String displayMine;
        String listBefore;
        String listMine;

        /** How often another plugin has rewritten ours within the last minute. */
        int overwrites;
        /**
         * Start of the current 60-second counting window; overwriteWarned is never reset, so each
         * record warns at most once.
         */
        long overwriteStart;
        boolean overwriteWarned;

        Hidden(Player player) {
            this.id = player.getUniqueId();
            this.player = player;
            this.real = player.getName();
        }

        /**
         * The trailing §r resets formatting, so text after the name does not take on the alias's
         * colours.
         */
        String chatName() {
            return shown + "§r";
        }
    }

    /** A store read cached at pre-login. */
    record Pending(HideStore.Row row, long at) {}

    /**
     * A record counts as current only while hidden.get(id) returns that same instance; scheduled
     * tasks check this before acting.
     */
    private final Map<UUID, Hidden> hidden = new ConcurrentHashMap<>();
    /**
     * Rows read at pre-login, taken out on join or dropped once older than 120 seconds.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    @Override
    protected void start() {
        // Settings must exist before anything below, since hideLocal, names and logReady all read
        // them.
        settings = new Settings(config().yaml(), getLogger());

        store = new HideStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        tags = new NameTags(this);
        tab = TabHook.find(getLogger());
        if (!Scheduler.folia()) {
            overhead = new Overhead(this);
        }

        listener = new HideListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        // Restores players who are already online when the plugin starts: the row is read on the
        // writer thread, then applied on the player's own region only if they are still online.
        Players.each(this, p -> store.read(p.getUniqueId(),
            row -> Scheduler.atEntity(this, p, () -> { if (p.isOnline()) rejoin(p, row); })));

        // Both timers start after the first tick, the sweep repeating every 10 ticks.
        sweepTask = Scheduler.timer(this, this::sweep, 10L, 10L);
        if (overhead != null) overheadTask = Scheduler.timer(this, this::overheadTick, 1L, 1L);

        // The placeholder expansion is only tried when that plugin is loaded; a refusal is logged
        // and nothing else changes.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (HidePlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skhide_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        bind("hide", new HideCommand(this));
        // Runs after bind so the warning reflects the command as it is actually registered.
        warnAboutStolenCommand();

        logReady();
    }

    private void logReady() {
        Settings s = this.settings;
        String handling;
        // The checks run in order: KEEP wins, then the tab hook owning name tags, then the
        // region-threaded scheduler, else the scoreboard team.
        if (s.nametag == Settings.Tag.KEEP) handling = "left alone";
        else if (tab != null && tab.ownsNameTags()) handling = "hidden through TAB";
        else if (Scheduler.folia()) handling = "VISIBLE - Folia has no scoreboard teams for plugins, install TAB to hide it";
        else handling = "hidden by the team 'sk_hide'";
        if (s.nametag == Settings.Tag.TEXT) {
            handling += overhead != null ? ", scrambled text over the head" : ", no text over the head on Folia";
        }
        getLogger().info("Hide ready: "
            + s.mode.name().toLowerCase(Locale.ROOT) + " names, chat " + (s.chat ? "on" : "off")
            + ", tab list " + (s.tabList ? (tab != null && tab.ownsTabList() ? "through TAB" : "on") : "off")
            + ", name tag " + handling + ".");
        // TEXT mode without an overhead object only happens when Scheduler.folia() is true,
        // because that is the only case where it is not built.
        if (s.nametag == Settings.Tag.TEXT && overhead == null) {
            getLogger().warning("show.nametag: text needs an entity that moves every tick, which Folia does not allow - "
                + "the name tag is only hidden here.");
        }
    }

    @Override
    protected void stop() {
        // The listener and timers are stopped first, so no sweep or event can re-apply hidden
        // names while they are being restored.
        if (listener != null) HandlerList.unregisterAll(listener);
        for (Scheduler.Task task : new Scheduler.Task[]{sweepTask, overheadTask}) {
            if (task != null) task.cancel();
        }
        if (overhead != null) overhead.removeAll();

        // Only names whose restore did not throw are handed to tags.releaseAll.
        var released = new ArrayList<String>();
        for (Hidden hidden : this.hidden.values()) {
            try {
                restoreLocal(hidden);
                released.add(hidden.real);
                if (tab != null) tab.clear(hidden.id);
            } catch (RuntimeException ex) {
                getLogger().fine("Could not restore the name of " + hidden.real + ": " + ex);
            }
        }
        if (tags != null) tags.releaseAll(released);
        // Cleared after the loop, so the loop sees every record; pending rows are simply dropped.
        hidden.clear();
        pending.clear();

        // Last, so the writes queued above still drain before the storage closes.
        if (store != null) store.shutdown();
    }

    /**
     * Re-reads the config, then re-derives every hidden player's names from the new settings, saves
     * them and reapplies them on each player's region.
     */
    void reload() {
        reloadConfigFile();
        settings = new Settings(config().yaml(), getLogger());

        Set<String> online = new HashSet<>();
        // The set of online names is reused for every record, and names adds each chosen alias to
        // it, so two hidden players cannot be given the same new alias in one reload.
        for (Player p : Bukkit.getOnlinePlayers()) online.add(p.getName().toLowerCase(Locale.ROOT));
        for (Hidden h : hidden.values()) {
            // newRandom is false, so the alias and scramble are kept unless the alias now matches
            // an online name or the scramble length no longer fits.
            names(h, h.alias, online, false);
            persist(h, true);
            Scheduler.atEntity(this, h.player, () -> applyLocal(h));
        }
        Scheduler.global(this, this::sweep);
        logReady();
    }


    Settings settings() { return settings; }

    HideStore store() { return store; }

    Hidden hidden(UUID id) { return hidden.get(id); }

    /**
     * An immutable snapshot, so callers can iterate while the live map changes.
     */
    Map<UUID, Hidden> allHidden() { return Map.copyOf(hidden); }

    // ---- hide / show ------------------------------------------------------------------------

    /**
     * Make a player hidden, without persisting anything and without touching anyone else.
     *
     * <p>The single code path for both the live command and the join restore, so the two can
     * never disagree about what "hidden" means.
     */
    Hidden hideLocal(Player player, String alias, String prevTeam) {
        Hidden record = new Hidden(player);
        // Stored as "" rather than null, so persist and sweep never see a null team.
        record.prevTeam = prevTeam == null ? "" : prevTeam;
        Set<String> taken = takenNames(player.getUniqueId());
        // With newNameOnJoin set, the stored alias is ignored and a fresh one is picked every
        // time.
        names(record, settings.newNameOnJoin ? null : alias, taken, false);

        // Must be put before applyLocal, which returns early unless hidden.get(id) is this very
        // record.
        hidden.put(record.id, record);
        applyLocal(record);
        Scheduler.global(this, this::sweep);
        return record;
    }

    /** Hide, persist, run the skin commands and tell the player. */
    void hide(Player player) {
        // No alias and an empty team: a fresh alias is picked, and the team is learned later by
        // sweep through tags.previousOnMain.
        Hidden record = hideLocal(player, null, "");
        persist(record, true);
        skin(player, true);
        message(player, "hidden-on", Map.of("name", record.chatName(), "player", player.getName()));
        cue(player, "toggle-on");
    }

    void show(Player player) {
        // Removed first, so any queued applyLocal or clash task finds a different entry and does
        // nothing.
        Hidden record = hidden.remove(player.getUniqueId());
        if (record == null) return;
        restoreLocal(record);
        // The stored row drops the alias as well, so the next hide picks a new one.
        store.write(player.getUniqueId(), player.getName(), HideStore.Row.NONE);
        // Tags, the tab hook and the overhead are released on the global scheduler, not the
        // player's region.
        Scheduler.global(this, () -> {
            tags.releaseNow(record.real);
            if (tab != null) tab.clear(record.id);
            if (overhead != null) overhead.remove(record.id);
        });
        skin(player, false);
        message(player, "hidden-off", Map.of("player", player.getName()));
        cue(player, "toggle-off");
    }

    /** Pick fresh names for a player, avoiding the current alias and the given names. */
    void reroll(Hidden record, String... avoid) {
        // Example: current alias Owl7 and an arriving player named Fox3; both owl7 and fox3 join
        // the taken set, so neither can come back.
        Set<String> taken = takenNames(record.id);
        if (record.alias != null) taken.add(record.alias.toLowerCase(Locale.ROOT));
        for (String name : avoid) taken.add(name.toLowerCase(Locale.ROOT));

        // newRandom true forces both a new alias and a new scramble.
        names(record, null, taken, true);
        persist(record, true);
        applyLocal(record);
        Scheduler.global(this, this::sweep);
    }

    void forget(UUID id) {
        hidden.remove(id);
        pending.remove(id);
        if (overhead != null) Scheduler.global(this, () -> overhead.remove(id));
    }

    // ---- naming ---------------------------------------------------------------------------

    private void persist(Hidden record, boolean on) {
        store.write(record.id, record.real, new HideStore.Row(on,
            record.alias == null ? "" : record.alias,
            record.prevTeam == null ? "" : record.prevTeam));
    }

    /** Build the alias and the display name. Collision-avoiding only on {@code taken}. */
    private void names(Hidden record, String existingAlias, Set<String> taken, boolean newRandom) {
        Settings s = this.settings;

        if (s.mode == Settings.Mode.ALIAS) {
            String alias = newRandom ? null : existingAlias;
            // Example: stored alias Owl7 while another online player is named owl7; the
            // lower-cased match fails the check and Names.alias picks a new one.
            if (alias == null || alias.isEmpty() || taken.contains(alias.toLowerCase(Locale.ROOT))) {
                alias = Names.alias(s.aliases, s.aliasDigits, taken);
            }
            record.alias = alias;
            // Adding it to the caller's set lets one shared set keep later records in a loop from
            // picking the same alias.
            taken.add(alias.toLowerCase(Locale.ROOT));
        } else {
            record.alias = null;
        }

        // The scramble is kept across calls unless forced or the real name changed length, e.g.
        // real Steve (5 characters) always gets a 5-character scramble.
        if (newRandom || record.random == null || record.random.length() != record.real.length()) {
            record.random = Names.random(record.real.length());
        }

        // Outside ALIAS mode the alias placeholder becomes "".
        String raw = Text.apply(s.format(), Map.of("random", record.random, "alias", record.alias == null ? "" : record.alias));
        record.raw = raw;
        record.shown = Text.chat(raw);
    }

    /** Alias names of other hidden players plus the live roster, for collision checks. */
    private Set<String> takenNames(UUID except) {
        Set<String> names = new HashSet<>();
        for (Hidden h : hidden.values()) {
            // The player's own alias is left out, so keeping it is not a collision; real names of
            // everyone online, including the player, are always added.
            if (!h.id.equals(except) && h.alias != null) names.add(h.alias.toLowerCase(Locale.ROOT));
        }
        for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName().toLowerCase(Locale.ROOT));
        return names;
    }

    /**
     * Re-roll anyone whose alias matches an arriving player's name.
     *
     * <p>Aliases are checked against the roster they are generated from, but a player joining
     * later can hold a name that is already in use as an alias. The real name wins.
     *
     * <p>The re-roll is scheduled on the hidden player's own region, not run inside the event.
     */
    void clashCheck(String arriving) {
        for (Hidden h : hidden.values()) {
            // Case-insensitive, matching the lower-cased taken sets.
            if (h.alias == null || !h.alias.equalsIgnoreCase(arriving)) continue;
            Scheduler.atEntity(this, h.player, () -> {
                // Rechecked on the region, as the player may have left, shown or been re-hidden
                // since this was queued.
                if (h.player.isOnline() && hidden.get(h.id) == h) {
                    reroll(h, arriving);
                    message(h.player, "alias-clash", Map.of("name", h.chatName()));
                }
            });
        }
    }

    // ---- what other plugins see -------------------------------------------------------------

    /**
     * Put the hidden names on the player's display name and tab-list name. Must run on the
     * entity's region.
     *
     * <p>Writes only what actually has to change. When the current value is neither ours nor the
     * one we want, it is remembered as the name to restore later and counted as an overwrite.
     */
    void applyLocal(Hidden record) {
        Player player = record.player;
        // A stale record, from a show or a re-hide, must not write names.
        if (!player.isOnline() || hidden.get(record.id) != record) return;
        Settings s = this.settings;

        String display = record.chatName();
        if (s.chat) {
            String current = player.getDisplayName();
            // Example: the display name is Steve and displayMine is null, so Steve becomes
            // displayBefore without counting. If another plugin later sets [VIP]Steve, it differs
            // from displayMine, so it is counted and becomes the new displayBefore.
            if (!display.equals(current)) {
                if (!current.equals(record.displayMine)) {
                    if (record.displayMine != null) overwritten(record, "display name");
                    record.displayBefore = current;
                }
                player.setDisplayName(display);
            }
            // Set even when no write was needed, so the next call can tell our value from someone
            // else's.
            record.displayMine = display;
        } else if (record.displayMine != null) {
            restoreDisplay(record);
        }

        // When TAB owns the tab list, the name there is left to TAB.
        boolean list = s.tabList && (tab == null || !tab.ownsTabList());
        if (list) {
            String current = player.getPlayerListName();
            // Same pattern as the display name, with its own before and mine fields.
            if (!record.shown.equals(current)) {
                if (!current.equals(record.listMine)) {
                    if (record.listMine != null) overwritten(record, "tab-list name");
                    record.listBefore = current;
                }
                player.setPlayerListName(record.shown);
            }
            record.listMine = record.shown;
        } else if (record.listMine != null) {
            restoreList(record);
        }
    }

    /** Another plugin keeps changing a name we set - worth one warning. */
    private void overwritten(Hidden record, String what) {
        // Example: three overwrites within 60 seconds of the first one trigger the warning; if
        // more than 60 seconds pass after the window start, the count starts again from zero.
        long now = System.currentTimeMillis();
        if (now - record.overwriteStart > 60_000L) {
            record.overwriteStart = now;
            record.overwrites = 0;
        }
        if (++record.overwrites < 3 || record.overwriteWarned) return;
        record.overwriteWarned = true;
        getLogger().warning("Another plugin keeps changing the " + what + " of " + record.real
            + " while it is hidden (a nickname or name-colour plugin?) - the real name shows between two checks. "
            + "Let that plugin skip hidden players, or switch it off for them.");
    }

    private void restoreLocal(Hidden record) {
        if (record.displayMine != null) restoreDisplay(record);
        if (record.listMine != null) restoreList(record);
    }

    private void restoreDisplay(Hidden record) {
        Player player = record.player;
        String mine = record.displayMine;
        // Cleared before anything else, so a second restore is a no-op.
        record.displayMine = null;
        if (mine == null) return;
        // Only undo ours - a plugin that changed it on top of us keeps its own name.
        if (!mine.equals(player.getDisplayName())) return;
        String before = record.displayBefore;
        // When the earlier name is unknown or equals the real name, null is passed instead of a
        // copy of the name.
        player.setDisplayName(before == null || before.equals(player.getName()) ? null : before);
    }

    private void restoreList(Hidden record) {
        Player player = record.player;
        String mine = record.listMine;
        record.listMine = null;
        if (mine == null || !mine.equals(player.getPlayerListName())) return;
        String before = record.listBefore;
        player.setPlayerListName(before == null || before.equals(player.getName()) ? null : before);
    }

    /** Bring the name tags, TAB and the local names in line with the current hidden set. */
    void sweep() {
        Settings s = this.settings;
        // Scoreboard tags are only used when the name tag is not KEEP and the tab hook does not
        // own name tags.
        boolean useTags = s.nametag != Settings.Tag.KEEP && (tab == null || !tab.ownsNameTags());

        Map<String, String> managed = new HashMap<>();
        for (Hidden record : hidden.values()) {
            // Offline records are left out of the tag map but still go through the loop further
            // down.
            if (!record.player.isOnline()) continue;
            managed.put(record.real, record.prevTeam == null ? "" : record.prevTeam);
        }

        List<String> roster = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) roster.add(p.getName());

        try {
            // Still called when tags are not ours, with an empty map and useTags false.
            tags.sweep(useTags ? managed : Map.of(), roster, useTags);
        } catch (RuntimeException ex) {
            getLogger().warning("Name tag check failed: " + ex);
        }

        for (Hidden record : hidden.values()) {
            String team = tags.previousOnMain(record.real);
            // A non-empty team that differs from the record replaces it and is saved, so it
            // survives a restart.
            if (!team.isEmpty() && !team.equals(record.prevTeam)) {
                record.prevTeam = team;
                persist(record, true);
            }
            if (tab != null) {
                // The tab hook gets raw, the text before chat conversion, or null when tab-list
                // hiding is off.
                tab.apply(record.id, s.nametag != Settings.Tag.KEEP, s.tabList ? record.raw : null);
            }
            // Re-asserting our names needs the entity's region; off Folia this is an inline call.
            if (Scheduler.folia()) {
                Scheduler.atEntity(this, record.player, () -> applyLocal(record));
            } else {
                applyLocal(record);
            }
        }
    }

    /** Move the scrambled text over hidden players' heads. */
    private void overheadTick() {
        // Only scheduled when overhead exists; any other mode clears leftover text every tick.
        if (settings.nametag == Settings.Tag.TEXT) overhead.tick(hidden);
        else overhead.removeAll();
    }

    /** Real name (lower case) to shown name, for hooks that rewrite third-party text. */
    Map<String, String> replacements() {
        // Example: real Steve maps to key steve with the shown name as value.
        if (hidden.isEmpty()) return Map.of();
        Map<String, String> out = new HashMap<>();
        for (Hidden h : hidden.values()) out.put(h.real.toLowerCase(Locale.ROOT), h.shown);
        return out;
    }

    // ---- login ------------------------------------------------------------------------------

    /** Early, off the server thread - drops stale entries and caches the stored row. */
    void prelogin(UUID id) {
        long now = System.currentTimeMillis();
        // Stale entries go first, so pending never holds entries older than two minutes.
        pending.values().removeIf(p -> now - p.at() > 120_000L);
        // readNow blocks this thread and may return null, which rejoin treats as "not hidden".
        pending.put(id, new Pending(store.readNow(id), now));
    }

    void join(Player player) {
        // Runs before the restore, so a hidden player whose alias equals this name is re-rolled in
        // any case.
        clashCheck(player.getName());
        Pending cached = pending.remove(player.getUniqueId());
        // No cached row: read on the writer thread and restore on the player's region if they are
        // still online.
        if (cached == null) {
            store.read(player.getUniqueId(), row ->
                Scheduler.atEntity(this, player, () -> { if (player.isOnline()) rejoin(player, row); }));
            return;
        }
        rejoin(player, cached.row());
    }

    private void rejoin(Player player, HideStore.Row row) {
        // Nothing to do without a hidden row, or when the player is already in the map.
        if (row == null || !row.hidden() || hidden.get(player.getUniqueId()) != null) return;

        // The stored switch is turned off, so the next join does not try again.
        if (!has(player, settings.permUse)) {
            // Do not leave someone hidden forever for losing a permission.
            store.write(player.getUniqueId(), player.getName(), HideStore.Row.NONE);
            Scheduler.global(this, this::sweep);
            message(player, "lost-permission");
            return;
        }

        Hidden record = hideLocal(player, row.alias(), row.prevTeam());
        // Only saved when the alias changed, e.g. the stored Owl7 clashed with someone online and
        // was replaced.
        if (record.alias != null && !record.alias.equals(row.alias())) persist(record, true);
    }

    // ---- extensions -------------------------------------------------------------------------

    private void skin(Player player, boolean hide) {
        Settings s = this.settings;
        if (!s.skinEnabled) return;
        // A named skin plugin that is missing or disabled skips every command.
        if (!s.skinPlugin.isEmpty()) {
            Plugin plugin = getServer().getPluginManager().getPlugin(s.skinPlugin);
            if (plugin == null || !plugin.isEnabled()) return;
        }
        // Resolved once, so a /hide reload cannot change the list out from under a player.
        List<String> commands = hide ? s.skinHideCommands : s.skinShowCommands;
        String name = player.getName();
        // Commands run on the global scheduler with the console as sender.
        Scheduler.global(this, () -> {
            for (String line : commands) {
                // A leading '/' is ordinary in YAML and stops dispatchCommand dead.
                String command = line.trim();
                if (command.startsWith("/")) command = command.substring(1);
                if (command.isEmpty()) continue;

                // Example: the line "/skin set %player% x" for Steve becomes "skin set Steve x".
                String resolved = command.replace("%player%", name);
                try {
                    // A false return is logged and the remaining commands still run.
                    if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved)) {
                        getLogger().warning("Skin command '/" + resolved + "' was not recognised.");
                    }
                } catch (RuntimeException ex) {
                    getLogger().warning("Skin command '/" + resolved + "' failed: " + ex);
                }
            }
        });
    }

    void cue(CommandSender sender, String id) {
        // Non-player senders, such as the console, get no sound.
        if (sender instanceof Player player) settings.sounds.play(player, id);
    }

    boolean has(CommandSender sender, String permission) {
        // A null or empty permission means allowed for everyone.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** {@code true} if allowed - on denial it tells the sender and plays the deny cue. */
    boolean require(CommandSender sender, String permission) {
        if (has(sender, permission)) return true;
        message(sender, "no-permission");
        cue(sender, "deny");
        return false;
    }

    NameTags tags() { return tags; }

    Overhead overhead() { return overhead; }

    TabHook tab() { return tab; }

    /** Wire a plugin.yml command to its executor, logging when the command is missing. */
    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        // The tab completer is only set when the executor also implements TabCompleter.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    /** Warn when another plugin owns /hide on this server. */
    private void warnAboutStolenCommand() {
        PluginCommand ours = getServer().getPluginCommand("hide");
        // Quiet when the command does not exist or owns reports it as ours.
        if (ours == null || owns(ours)) return;
        getLogger().warning("/hide belongs to " + ours.getPlugin().getName()
            + " on this server - it registered the same command and loaded first. "
            + "Use /skhide or /hidename, which always reach this plugin.");
    }
}
