// Stand-in for the Bukkit API: a stack of items.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    /** A copy of the meta (null for air); every meta is Damageable. */
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta == null ? new Meta() : meta.clone(); }
    /**
     * Always returns true and keeps the meta even on air, whereas Bukkit returns false and leaves
     * the stack unchanged when the meta does not fit the type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }
    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(getItemMeta(), other.getItemMeta()));
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }
    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            if (meta != null) s.meta = meta.clone();
            return s;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (meta != null ? ", damage " + meta.damage : "") + "}"; }

    private static final class Meta implements Damageable {
        int damage;

        @Override public boolean hasDamage() { return damage > 0; }
        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int d) { damage = d; }
        @Override public Meta clone() {
            Meta m = new Meta();
            m.damage = damage;
            return m;
        }
        @Override public boolean equals(Object o) {
            return o instanceof Meta m && damage == m.damage;
        }
        @Override public int hashCode() { return damage; }
    }
}
