// Stand-in for the Bukkit API: an inventory; iteration yields null for empty slots.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    ItemStack[] getContents();
    int firstEmpty();
}
