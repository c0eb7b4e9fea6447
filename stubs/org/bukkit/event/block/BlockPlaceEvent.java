// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Block placed, against;
    private final ItemStack item;
    private final Player player;
    public BlockPlaceEvent(Block placed, Block against, ItemStack item, Player player) { this.placed = placed; this.against = against; this.item = item; this.player = player; }
    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return item; }
    public Player getPlayer() { return player; }
}
