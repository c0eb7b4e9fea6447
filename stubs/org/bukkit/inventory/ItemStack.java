// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack; getItemMeta gives a copy that setItemMeta writes back. A stack of amount 0 or less counts as empty in inventories. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        if (meta != null) return meta.clone();
        return type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK ? new BookMeta() : new ItemMeta();
    }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }
    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(other.hasItemMeta() ? other.meta : null, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.meta = meta == null ? null : meta.clone(); return copy; }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public String toString() { return type + " x" + amount; }
}
