/* Stand-in for the TAB plug-in: switches the TabAPI stand-in on while enabled. */
package net.beltaza.hide.standin;

import me.neznamy.tab.api.TabAPI;
import org.bukkit.plugin.java.JavaPlugin;

public final class TabPlugin extends JavaPlugin {
    static final String YML = "name: TAB\nversion: 5.0.0\nmain: net.beltaza.hide.standin.TabPlugin\n";

    @Override public void onEnable() { TabAPI.standIn(true); }
    @Override public void onDisable() { TabAPI.standIn(false); }
}
