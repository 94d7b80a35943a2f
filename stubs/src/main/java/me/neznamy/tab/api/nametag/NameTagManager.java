/* Stand-in for the TAB API: hides and shows name tags. */
package me.neznamy.tab.api.nametag;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import me.neznamy.tab.api.TabPlayer;

public class NameTagManager {
    private final Set<TabPlayer> hidden = ConcurrentHashMap.newKeySet();

    public void hideNameTag(TabPlayer p) { hidden.add(p); }
    public void showNameTag(TabPlayer p) { hidden.remove(p); }
    public boolean hasHiddenNameTag(TabPlayer p) { return hidden.contains(p); }
}
