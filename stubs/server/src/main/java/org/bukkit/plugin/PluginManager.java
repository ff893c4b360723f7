// Stand-in for the Bukkit API: manages plug-ins and events.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    void callEvent(Event event) throws IllegalStateException;
    void registerEvents(Listener listener, Plugin plugin);
    /** Stand-in helpers behind HandlerList.unregisterAll. */
    void unregisterEvents(Listener listener);
    void unregisterEvents(Plugin plugin);
}
