/* Stand-in for the Bukkit API: the loaded plug-ins, enabling and disabling them, and the event bus. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventPriority priority) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final BukkitScheduler scheduler;
    private final Consumer<Plugin> beforeEnable;

    /** @param beforeEnable run just before a plug-in's onEnable (the server registers its commands there) */
    public PluginManager(BukkitScheduler scheduler, Consumer<Plugin> beforeEnable) {
        this.scheduler = scheduler; this.beforeEnable = beforeEnable;
    }

    /** Also a disabled one; null when none has this name. */
    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }

    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }

    public boolean isPluginEnabled(Plugin p) { return p != null && p.isEnabled(); }

    /** Stand-in: adds a loaded plug-in. */
    public synchronized void addPlugin(Plugin p) {
        if (plugins.putIfAbsent(p.getName(), p) != null) throw new IllegalArgumentException("Ambiguous plugin name " + p.getName());
    }

    /** Stand-in: forgets every plug-in (they must be disabled already). */
    public synchronized void clearPlugins() { plugins.clear(); }

    /**
     * No PluginEnableEvent is fired here, while Bukkit fires one once the plug-in is enabled.
     */
    public void enablePlugin(Plugin p) {
        if (p.isEnabled()) return;
        beforeEnable.accept(p);
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        try {
            ((JavaPlugin) p).setEnabled(true);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName(), t);
            disablePlugin(p);
        }
    }

    /** Calls onDisable once, then drops the plug-in's listeners and tasks. */
    public void disablePlugin(Plugin p) {
        // No PluginDisableEvent is fired here, unlike Bukkit.
        if (!p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            ((JavaPlugin) p).setEnabled(false);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), t);
        }
        unregister(p);
        scheduler.cancelTasks(p);
    }

    /** Registers every @EventHandler method with one Event parameter. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            // The ignoreCancelled flag is not kept, so such a handler still runs for a cancelled
            // event, while Bukkit skips it.
            handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], h.priority()));
        }
    }

    /** Stand-in for HandlerList.unregisterAll(listener). */
    public void unregister(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    /** Stand-in for HandlerList.unregisterAll(plugin). */
    public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    /** Runs the handlers of enabled plug-ins, LOWEST first, MONITOR last. */
    public void callEvent(Event event) {
        List<Handler> run = new ArrayList<>();
        for (Handler h : handlers) if (h.type.isInstance(event)) run.add(h);
        run.sort(Comparator.comparing(Handler::priority));
        for (Handler h : run) {
            if (!h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(),
                    e instanceof InvocationTargetException i ? i.getCause() : e);
            }
        }
    }
}
