/* Stand-in for the Paper API: a task of the Folia schedulers (here a Bukkit main-thread task). */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class ScheduledTask {
    private final Plugin plugin;
    volatile BukkitTask task;

    ScheduledTask(Plugin plugin) { this.plugin = plugin; }

    public boolean isCancelled() { return task != null && task.isCancelled(); }
    public void cancel() { if (task != null) task.cancel(); }
}
