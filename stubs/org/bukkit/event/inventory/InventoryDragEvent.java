// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final Set<Integer> rawSlots;
    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) { this.view = view; this.rawSlots = Set.copyOf(rawSlots); }
    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Inventory getInventory() { return view.getTopInventory(); }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
