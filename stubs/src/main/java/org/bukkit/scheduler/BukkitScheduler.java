/* Stand-in for the Bukkit API: main-thread tasks, run as the server ticks; schedulable from any thread. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/**
 * Runs due tasks only when tick() is called, on the caller's thread, while a Bukkit server runs
 * its main-thread ticks by itself.
 */
public class BukkitScheduler {
    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long now;

    /** Next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }


    /** After delay ticks, then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : added) if (t.owner == plugin) t.cancel();
        synchronized (tasks) { for (BukkitTask t : tasks) if (t.owner == plugin) t.cancel(); }
    }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        BukkitTask t = new BukkitTask(ids.incrementAndGet(), plugin, task, now + Math.max(1, delay), period);
        added.add(t);
        return t;
    }

    /** Stand-in: one tick on the calling thread - runs every task that is due. */
    public void tick() {
        long tick = ++now;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            for (BukkitTask t; (t = added.poll()) != null; ) tasks.add(t);
            for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext(); ) {
                BukkitTask t = it.next();
                if (t.isCancelled()) it.remove();
                else if (t.due <= tick) {
                    due.add(t);
                    if (t.period > 0) t.due = tick + t.period; else it.remove();
                }
            }
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.task.run();
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
        }
    }

    /** Stand-in: ticks run so far. */
}
