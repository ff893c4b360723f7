// Stand-in for the Bukkit API: extra data of an item stack.
package org.bukkit.inventory.meta;

public interface ItemMeta extends Cloneable {
    ItemMeta clone();
}
