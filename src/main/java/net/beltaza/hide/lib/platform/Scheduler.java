/*
 * Runs work on the right thread on Paper and on Folia. folia is decided once, by the presence of
 * Folia's RegionizedServer class. On Folia, entity work goes to the entity's own scheduler and
 * everything else to the global region; elsewhere both are the next tick of the Bukkit scheduler.
 */
package net.beltaza.hide.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * One place that knows which scheduler a server has.
 */
public final class Scheduler {

    /** Found once; the class only exists on Folia. */
    private static final boolean FOLIA = findFolia();

    private Scheduler() {
    }

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private static boolean findFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task on the entity's region - on Paper, on the next tick. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            // A retired entity (one that left) simply drops the task.
            entity.getScheduler().run(plugin, t -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs the task on the global region - on Paper, on the next tick. */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Repeats the task every {@code period} ticks after {@code delay} ticks. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delay, period)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }
}
