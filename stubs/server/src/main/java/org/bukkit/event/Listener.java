// Stand-in for the Bukkit API: marker for classes with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
