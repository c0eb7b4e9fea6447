// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;
    private boolean dropItems = true;
    public BlockBreakEvent(Block block, Player player) { this.block = block; this.player = player; }
    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    public boolean isDropItems() { return dropItems; }
    public void setDropItems(boolean dropItems) { this.dropItems = dropItems; }
}
