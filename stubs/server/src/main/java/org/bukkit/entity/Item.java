// Stand-in for the Bukkit API: a dropped item.
package org.bukkit.entity;

public interface Item extends Entity {
}
