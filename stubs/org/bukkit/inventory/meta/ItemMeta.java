// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.persistence.PersistentDataContainer;

/** Name, lore, unbreakable flag and persistent data of an item. */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    /**
     * The server's meta stores an empty list as no lore, but here the empty list stays, so hasLore
     * gives true.
     */
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isEmpty() { return displayName == null && lore == null && !unbreakable && data.isEmpty(); }
    @Override public ItemMeta clone() {
        try { ItemMeta copy = (ItemMeta) super.clone(); copy.lore = lore == null ? null : new ArrayList<>(lore); copy.data = data.copy(); return copy; }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore) && m.unbreakable == unbreakable && m.data.equals(data);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, unbreakable, data); }
}
