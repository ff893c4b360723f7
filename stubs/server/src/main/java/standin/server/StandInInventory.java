// Stand-in for the server: a player's 36-slot inventory (null = empty slot).
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    /**
     * Holds only 36 storage slots, without the armour and off-hand slots of a server's player
     * inventory.
     */
    private final ItemStack[] slots = new ItemStack[36];
    private final HumanEntity holder;

    StandInInventory(HumanEntity holder) { this.holder = holder; }

    private static boolean empty(ItemStack s) { return s == null || s.getType() == Material.AIR || s.getAmount() <= 0; }

    @Override public HumanEntity getHolder() { return holder; }
    @Override public int getSize() { return slots.length; }
    @Override public synchronized ItemStack getItem(int i) { return empty(slots[i]) ? null : slots[i]; }
    @Override public synchronized void setItem(int i, ItemStack item) { slots[i] = empty(item) ? null : item.clone(); }
    @Override public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }
    @Override public synchronized int firstEmpty() {
        for (int i = 0; i < slots.length; i++) if (empty(slots[i])) return i;
        return -1;
    }

    @Override public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int rest = item.getAmount(), max = item.getMaxStackSize();
            for (int i = 0; i < slots.length && rest > 0; i++) {
                if (empty(slots[i]) || !slots[i].isSimilar(item)) continue;
                int add = Math.min(rest, max - slots[i].getAmount());
                if (add > 0) { slots[i].setAmount(slots[i].getAmount() + add); rest -= add; }
            }
            for (int i = 0; i < slots.length && rest > 0; i++) {
                if (!empty(slots[i])) continue;
                ItemStack s = item.clone();
                s.setAmount(Math.min(rest, max));
                slots[i] = s;
                rest -= s.getAmount();
            }
            if (rest > 0) { ItemStack l = item.clone(); l.setAmount(rest); left.put(n, l); }
        }
        return left;
    }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
