// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Slots of stacks. setItem and addItem store copies; getItem hands out the stored stack itself, so
 * changing it changes the slot, as a server's mirror stacks do.
 */
public class Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.slots = new ItemStack[size]; this.title = title; }

    public int getSize() { return slots.length; }
    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    /** The range addItem and firstEmpty fill. */
    protected int storageSize() { return slots.length; }
    public ItemStack getItem(int slot) {
        ItemStack stack = slots[slot];
        if (stack != null && (stack.getAmount() <= 0 || stack.getType() == org.bukkit.Material.AIR)) slots[slot] = stack = null;
        return stack;
    }
    public void setItem(int slot, ItemStack stack) { slots[slot] = stack == null || stack.getAmount() <= 0 ? null : stack.clone(); }
    public int firstEmpty() { for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i; return -1; }
    /** Fills similar stacks up to their stack size, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack rest = stacks[index].clone();
            for (int i = 0; i < storageSize() && rest.getAmount() > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot == null || !slot.isSimilar(rest)) continue;
                int moved = Math.min(rest.getAmount(), slot.getMaxStackSize() - slot.getAmount());
                if (moved > 0) { slot.setAmount(slot.getAmount() + moved); rest.setAmount(rest.getAmount() - moved); }
            }
            while (rest.getAmount() > 0) {
                int empty = firstEmpty();
                if (empty < 0) { left.put(index, rest); break; }
                ItemStack part = rest.clone(); part.setAmount(Math.min(rest.getAmount(), rest.getMaxStackSize()));
                slots[empty] = part; rest.setAmount(rest.getAmount() - part.getAmount());
            }
        }
        return left;
    }
    public ItemStack[] getContents() { ItemStack[] copy = new ItemStack[slots.length]; for (int i = 0; i < slots.length; i++) copy[i] = getItem(i); return copy; }
    /** The stored stacks themselves (not copies) of the storage slots. */
    public ItemStack[] getStorageContents() { ItemStack[] copy = new ItemStack[storageSize()]; for (int i = 0; i < copy.length; i++) copy[i] = getItem(i); return copy; }
    public void setStorageContents(ItemStack[] contents) { for (int i = 0; i < storageSize(); i++) setItem(i, i < contents.length ? contents[i] : null); }
    public void clear() { java.util.Arrays.fill(slots, null); }
}
