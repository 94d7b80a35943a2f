/* Stand-in for the TAB API: players known to TAB and its name tag and tab-list managers. */
package me.neznamy.tab.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import me.neznamy.tab.api.nametag.NameTagManager;
import me.neznamy.tab.api.tablist.TabListFormatManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class TabAPI {
    private static volatile TabAPI instance;

    private final Map<UUID, TabPlayer> players = new ConcurrentHashMap<>();
    private final NameTagManager nameTags = new NameTagManager();
    private final TabListFormatManager tabList = new TabListFormatManager();

    /** Null while TAB is not enabled. */
    public static TabAPI getInstance() { return instance; }

    /** Stand-in: the TAB plug-in starts (fresh state) or stops. */
    public static void standIn(boolean on) { instance = on ? new TabAPI() : null; }

    /** The loaded TabPlayer of an online player (fresh after a rejoin), else null. */
    public TabPlayer getPlayer(UUID id) {
        Player p = Bukkit.getPlayer(id);
        if (p == null || !p.isOnline()) {
            players.remove(id);
            return null;
        }
        return players.compute(id, (k, old) -> old != null && old.getPlayer() == p ? old : new TabPlayer(p));
    }

    public NameTagManager getNameTagManager() { return nameTags; }
    public TabListFormatManager getTabListFormatManager() { return tabList; }
}
