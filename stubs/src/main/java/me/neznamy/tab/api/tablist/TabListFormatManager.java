/* Stand-in for the TAB API: the name TAB shows in the tab list. */
package me.neznamy.tab.api.tablist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.neznamy.tab.api.TabPlayer;

public class TabListFormatManager {
    private final Map<TabPlayer, String> names = new ConcurrentHashMap<>();

    /** Null resets to TAB's own format. */
    public void setName(TabPlayer p, String name) { if (name == null) names.remove(p); else names.put(p, name); }
    public String getCustomName(TabPlayer p) { return names.get(p); }
}
