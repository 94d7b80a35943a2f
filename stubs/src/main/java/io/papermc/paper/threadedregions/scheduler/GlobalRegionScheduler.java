/* Stand-in for the Paper API: the global region's scheduler, here the main-thread one. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Sends global work to the Bukkit main-thread scheduler, unlike Folia, which runs it on its own
 * global region.
 */
public class GlobalRegionScheduler {
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask st = new ScheduledTask(plugin);
        st.task = Bukkit.getScheduler().runTask(plugin, () -> task.accept(st));
        return st;
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        ScheduledTask st = new ScheduledTask(plugin);
        st.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> task.accept(st), initialDelayTicks, periodTicks);
        return st;
    }
}
