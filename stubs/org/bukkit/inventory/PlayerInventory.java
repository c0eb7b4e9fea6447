// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 storage slots (0-8 the hotbar), four armour slots and the off hand at 40. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }
    public int getHeldItemSlot() { return held; }
    public void setHeldItemSlot(int slot) { if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive"); held = slot; }
    /** The held stack itself, or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() { ItemStack stack = getItem(held); return stack == null ? new ItemStack(Material.AIR, 0) : stack; }
    public void setItemInMainHand(ItemStack stack) { setItem(held, stack); }
    public ItemStack getItemInOffHand() { ItemStack stack = getItem(40); return stack == null ? new ItemStack(Material.AIR, 0) : stack; }
    public void setItemInOffHand(ItemStack stack) { setItem(40, stack); }
}
