// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public record InventoryView(Inventory getTopInventory, Inventory getBottomInventory, Player getPlayer) {
    public String getTitle() { return getTopInventory.getTitle(); }
}
