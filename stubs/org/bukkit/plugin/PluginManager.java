// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers @EventHandler methods and calls them by priority, LOWEST first; a handler gets every
 * event that is an instance of its parameter type. An exception in a handler is logged and the
 * other handlers still run.
 */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled, int order) {}
    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled(), handlers.size()));
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream().filter(h -> h.type().isInstance(event) && h.plugin().isEnabled())
                .sorted(Comparator.comparing(Handler::priority).thenComparingInt(Handler::order)).toList();
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { handler.method().invoke(handler.listener(), event); }
            catch (InvocationTargetException e) { handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin().getName(), e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    /** Calls onDisable, then drops the plugin's handlers and tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        try { java.setEnabled(false); } catch (Throwable e) { plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e); }
        handlers.removeIf(h -> h.plugin() == plugin);
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }
}
