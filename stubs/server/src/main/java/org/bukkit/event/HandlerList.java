// Stand-in for the Bukkit API: handler registrations; the plug-in manager keeps the real list.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    /** Removes every handler of the listener, for all events. */
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().unregisterEvents(listener);
    }
    /** Removes every handler registered by the plug-in. */
    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() != null) Bukkit.getPluginManager().unregisterEvents(plugin);
    }
    public void unregister(Listener listener) { unregisterAll(listener); }
}
