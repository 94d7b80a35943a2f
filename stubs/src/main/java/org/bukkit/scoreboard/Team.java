/* Stand-in for the Bukkit API: a scoreboard team with entries and options. */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Methods keep working after unregister(), unlike Bukkit, where team methods throw
 * IllegalStateException once the team is unregistered.
 */
public class Team {
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = ConcurrentHashMap.newKeySet();
    private final Map<Option, OptionStatus> options = new ConcurrentHashMap<>();
    private volatile boolean friendlyInvisibles = true;

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    public String getName() { return name; }
    public Scoreboard getScoreboard() { return board; }

    /** Moves the entry here, out of any other team on the same board. */
    public void addEntry(String entry) {
        for (Team t : board.teams.values()) if (t != this) t.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public OptionStatus getOption(Option o) { return options.getOrDefault(o, OptionStatus.ALWAYS); }
    public void setOption(Option o, OptionStatus s) { options.put(o, s); }
    public boolean canSeeFriendlyInvisibles() { return friendlyInvisibles; }
    public void setCanSeeFriendlyInvisibles(boolean b) { friendlyInvisibles = b; }
    public void unregister() { board.teams.remove(name, this); }
}
