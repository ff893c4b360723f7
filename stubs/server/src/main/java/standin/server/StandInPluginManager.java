// Stand-in for the server: the plug-in list and the event bus.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class StandInPluginManager implements PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> type, EventHandler info) { }

    private final StandInServer server;
    final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    @Override public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.contains(plugin) && plugin.isEnabled(); }
    @Override public void enablePlugin(Plugin plugin) { server.enablePlugin(plugin); }
    @Override public void disablePlugin(Plugin plugin) { server.disablePlugin(plugin); }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (plugin == null || listener == null) throw new IllegalArgumentException("Listener and plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(listener, plugin, m, m.getParameterTypes()[0], info));
        }
    }

    @Override public void unregisterEvents(Listener listener) { handlers.removeIf(h -> h.listener == listener); }
    @Override public void unregisterEvents(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    /**
     * Unlike Bukkit, an asynchronous event is not rejected when fired from synchronized code or
     * the main thread; it simply runs without the lock.
     */
    @Override public void callEvent(Event event) {
        if (event.isAsynchronous()) fire(event);
        else synchronized (this) { fire(event); }
    }

    private void fire(Event event) {
        List<Handler> targets = new ArrayList<>();
        // Handlers match by instance, so one declared for an abstract event such as PlayerEvent
        // receives every subclass, whereas Bukkit needs a HandlerList on the parameter type and
        // rejects such a handler at registration.
        for (Handler h : handlers) if (h.type.isInstance(event)) targets.add(h);
        targets.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : targets) {
            if (!h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e);
            }
        }
    }
}
