/* Stand-in for the Paper API: runs work for one entity; here on the next main-thread tick. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
    private final Entity entity;

    public EntityScheduler(Entity entity) { this.entity = entity; }

    /** Null when the entity is already gone; retired runs instead if it is gone by then. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!entity.isValid()) return null;
        ScheduledTask st = new ScheduledTask(plugin);
        st.task = Bukkit.getScheduler().runTask(plugin, () -> {
            if (entity.isValid()) task.accept(st);
            else if (retired != null) retired.run();
        });
        return st;
    }
}
