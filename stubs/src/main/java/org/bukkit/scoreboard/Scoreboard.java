/* Stand-in for the Bukkit API: teams on one board; an entry is in at most one team. */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Scoreboard {
    final Map<String, Team> teams = new ConcurrentHashMap<>();

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        Team t = new Team(this, name);
        if (teams.putIfAbsent(name, t) != null) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        return t;
    }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

}
