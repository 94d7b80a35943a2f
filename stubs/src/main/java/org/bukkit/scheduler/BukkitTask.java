/* Stand-in for the Bukkit API: a scheduled task. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Lacks Bukkit's getTaskId, getOwner and isSync.
 */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long due, long period) {
        this.id = id; this.owner = owner; this.task = task; this.due = due; this.period = period;
    }

    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
