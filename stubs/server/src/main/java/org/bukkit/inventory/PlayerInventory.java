// Stand-in for the Bukkit API: a player's inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    HumanEntity getHolder();
}
