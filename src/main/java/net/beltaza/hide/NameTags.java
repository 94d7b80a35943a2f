/*
 * Keeps hidden players' names in a scoreboard team whose name tags are never shown, on the main
 * scoreboard and on every board online players currently use. Each periodic sweep adds the entries
 * in the managed map to that team, remembers per board which team each entry left, and releases
 * tracked names that are no longer managed. A released entry rejoins its remembered team if that
 * team still exists. The previous-team and placed maps are keyed by board identity and are pruned
 * to the boards in use on every sweep. Entries that other code keeps moving out of the team are
 * counted, and a warning is logged once per name.
 */
package net.beltaza.hide;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beltaza.hide.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Puts hidden players into the {@code sk_hide} team on every scoreboard in use, and gives them
 * back their previous team when they are released.
 */
final class NameTags {

    /**
     * The team name searched for and registered on each board. An entry already in a team of this
     * name counts as placed, whoever put it there.
     */
    static final String TEAM = "sk_hide";

    /** Times within a minute a player is moved out of the team before we warn that another plugin fights it. */
    private static final int FIGHT_LIMIT = 3;

    private final HidePlugin plugin;

    /** The team a player was in before, kept per board. */
    private final Map<Scoreboard, Map<String, String>> previous = new IdentityHashMap<>();
    /** Who was placed in OUR team on a board. */
    private final Map<Scoreboard, Set<String>> placed = new IdentityHashMap<>();

    /**
     * Moves out of the team per name within the current 60-second window, and when that window
     * began. Names in warned have already been warned; nothing here removes them, so each name is
     * warned at most once.
     */
    private final Map<String, Integer> fights = new HashMap<>();
    private final Map<String, Long> fightStart = new HashMap<>();
    private final Set<String> warned = new HashSet<>();

    /**
     * failedOnce keeps the missing-team warning to a single log line. Once unsupported is set,
     * team registration is never tried again.
     */
    private boolean failedOnce;
    private boolean unsupported;

    /**
     * Counts entries successfully put back into their previous team.
     */
    volatile int restores;

    NameTags(HidePlugin plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------------------------------------------------
    //  the sweep
    // ---------------------------------------------------------------------------------------------------------

    void sweep(Map<String, String> managed, Collection<String> tracked, boolean useTags) {
        // Without a scoreboard manager nothing is swept.
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        // Player boards are collected only when Scheduler.folia() is false; otherwise only the
        // main board is swept.
        List<Scoreboard> players = new ArrayList<>();
        if (!Scheduler.folia()) {                   // player boards are not read on folia
            for (Player player : Bukkit.getOnlinePlayers()) {
                players.add(player.getScoreboard());
            }
        }
        sweep(managed, tracked, useTags, manager.getMainScoreboard(), players);
    }

    /** The testable sweep - the boards are handed in, nothing here touches the server. */
    void sweep(Map<String, String> managed, Collection<String> tracked, boolean useTags, Scoreboard main, Collection<Scoreboard> players) {
        // An identity set makes a board shared by many players count once, and keeps distinct
        // boards apart even if they compare equal.
        Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<>());
        boards.add(main);
        for (Scoreboard board : players) {
            if (board != null) {
                boards.add(board);
            }
        }
        // Pruning also forgets the remembered previous teams for boards that are no longer in use.
        previous.keySet().retainAll(boards);        // a board that is gone must not be written to
        placed.keySet().retainAll(boards);
        for (Scoreboard board : boards) {
            // The team is only created when useTags is set and something is managed; otherwise an
            // existing team is reused. A board without the team is skipped entirely, so nothing is
            // released on it in that pass.
            Team team = useTags && !managed.isEmpty() ? ensure(board, board == main) : board.getTeam(TEAM);
            if (team == null) {
                continue;
            }
            Map<String, String> before = previous.computeIfAbsent(board, b -> new HashMap<>());
            Set<String> ours = placed.computeIfAbsent(board, b -> new HashSet<>());

            for (Map.Entry<String, String> hidden : managed.entrySet()) {
                Team current = board.getEntryTeam(hidden.getKey());
                // Already in the hide team, so there is no previous team to record and nothing to
                // count.
                if (current != null && TEAM.equals(current.getName())) {
                    ours.add(hidden.getKey());
                    continue;
                }
                // A foreign team always overwrites the remembered one. On the main board, an entry
                // with no team takes the map value as its previous team, but only if nothing is
                // remembered yet.
                if (current != null) {
                    before.put(hidden.getKey(), current.getName());
                } else if (board == main && !hidden.getValue().isEmpty() && !before.containsKey(hidden.getKey())) {
                    before.put(hidden.getKey(), hidden.getValue());
                }
                // We placed this entry before and it is now outside the team, so something moved
                // it.
                if (ours.contains(hidden.getKey())) {
                    fought(hidden.getKey(), current);
                }
                join(team, hidden.getKey());
                ours.add(hidden.getKey());
            }
            // The entries are copied because release removes them from the team during the loop.
            // Only tracked names are released, so entries added by others stay.
            for (String entry : List.copyOf(team.getEntries())) {
                if (!managed.containsKey(entry) && tracked.contains(entry)) {
                    release(board, team, entry, before);
                    ours.remove(entry);
                }
            }
        }
    }

    /** Takes the player out of the hide team on every known board and restores their previous team. */
    void releaseNow(String name) {
        // Visits the main board plus every board that has remembered teams; player boards never
        // swept are not touched.
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<>());
        boards.add(manager.getMainScoreboard());
        boards.addAll(previous.keySet());
        for (Scoreboard board : boards) {
            Team team = board.getTeam(TEAM);
            if (team != null && team.hasEntry(name)) {
                // computeIfAbsent makes sure release always gets a map, even for a board seen for
                // the first time.
                release(board, team, name, previous.computeIfAbsent(board, b -> new HashMap<>()));
            }
            Set<String> ours = placed.get(board);
            if (ours != null) {
                ours.remove(name);
            }
        }
        // Resets the fight window; the warned set is kept.
        fights.remove(name);
        fightStart.remove(name);
    }

    void releaseAll(Collection<String> players) {
        for (String player : players) {
            // A failure for one player is logged at fine level, and the remaining players are
            // still released.
            try {
                releaseNow(player);
            } catch (RuntimeException e) {
                plugin.getLogger().fine("Could not release " + player + " from the hide team: " + e);
            }
        }
    }

    /** The team the player carried on the main board before they were hidden. */
    String previousOnMain(String name) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return "";
        }
        // Returns "" both when the main board has no record and when the player has none.
        Map<String, String> before = previous.get(manager.getMainScoreboard());
        String value = before == null ? null : before.get(name);
        return value == null ? "" : value;
    }

    /**
     * The entry leaves first, and then its old team is looked up. It is restored only if that team
     * still exists and the entry has not joined another team since. For example, if the old team
     * is "red" and it still exists, the entry rejoins it and restores goes up by one.
     */
    private void release(Scoreboard board, Team team, String name, Map<String, String> before) {
        leave(team, name);
        String old = before.remove(name);
        if (old == null || old.isEmpty()) {
            return;
        }
        Team back = board.getTeam(old);
        if (back != null && board.getEntryTeam(name) == null) {
            back.addEntry(name);
            restores++;
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    //  the team
    // ---------------------------------------------------------------------------------------------------------

    /** Counts how often another plugin moves a player out of the hide team and warns once when it keeps happening. */
    private void fought(String name, Team against) {
        // Starts a new window when there is none or the last one is older than 60 000 ms. For
        // example, three moves within one minute bring the count to 3, which reaches FIGHT_LIMIT
        // and logs the warning.
        long now = System.currentTimeMillis();
        Long first = fightStart.get(name);
        if (first == null || now - first > 60_000) {
            fightStart.put(name, now);
            fights.put(name, 0);
        }
        // merge returns the new count; warned.add is false after the first warning, so the warning
        // is not repeated.
        if (fights.merge(name, 1, Integer::sum) >= FIGHT_LIMIT && warned.add(name)) {
            plugin.getLogger().warning(name + " keeps being moved out of the hide team"
                + (against == null ? "" : " into team '" + against.getName() + "'")
                + " by another plugin - their name tag shows between two checks. Let that plugin skip hidden players, or use TAB (SKHide then hides the tag through TAB).");
        }
    }

    /** The hide team on this board, created when missing. */
    private Team ensure(Scoreboard board, boolean main) {
        // Registration is skipped once the platform has thrown UnsupportedOperationException.
        Team team = board.getTeam(TEAM);
        if (team == null && !unsupported) {
            try {
                team = board.registerNewTeam(TEAM);
            } catch (UnsupportedOperationException e) {
                unsupported = true;                 // never retry what cannot work on this platform
            } catch (IllegalArgumentException e) {  // another plugin registered the team in between
                team = board.getTeam(TEAM);
            }
        }
        // The warning is logged once for all boards; after that, later failures return null
        // silently.
        if (team == null) {
            if (!failedOnce) {
                failedOnce = true;
                plugin.getLogger().warning(Scheduler.folia()
                    ? "Folia has no scoreboard teams for plugins - the name over the head stays visible. Install TAB to hide it (SKHide then uses TAB's hideNameTag). Chat and tab list are hidden."
                    : "Could not create the scoreboard team '" + TEAM + "' - name tags over the head stay visible. Chat and the tab list are still hidden.");
            }
            return null;
        }
        // Options are reapplied on every call, so changes made by other code are set back.
        configure(team);
        return team;
    }

    private static void configure(Team team) {
        // Each option is read before it is written, so unchanged values are not set again.
        if (team.getOption(Team.Option.NAME_TAG_VISIBILITY) != Team.OptionStatus.NEVER) {
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        }
        if (team.canSeeFriendlyInvisibles()) {
            team.setCanSeeFriendlyInvisibles(false);
        }
    }

    /**
     * Thin wrappers around the team entry calls.
     */
    private static void join(Team team, String name) {
        team.addEntry(name);
    }

    private static void leave(Team team, String name) {
        team.removeEntry(name);
    }
}
