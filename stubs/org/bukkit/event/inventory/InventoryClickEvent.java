// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on raw slot N of the view: slots below the top inventory's size are the top inventory's. */
public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { this.view = view; this.rawSlot = rawSlot; this.click = click; }
    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { int top = view.getTopInventory().getSize(); return rawSlot < top ? rawSlot : rawSlot - top; }
    public ClickType getClick() { return click; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public ItemStack getCurrentItem() { Inventory clicked = getClickedInventory(); return clicked == null ? null : clicked.getItem(getSlot()); }
}
