// Stand-in for the Bukkit API: item meta with durability damage.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();
    int getDamage();
    void setDamage(int damage);
}
