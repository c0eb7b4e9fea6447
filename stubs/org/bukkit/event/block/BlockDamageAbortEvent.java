// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player stops hitting a block before it breaks. */
public class BlockDamageAbortEvent extends Event {
    private final Player player;
    private final Block block;
    public BlockDamageAbortEvent(Player player, Block block) { this.player = player; this.block = block; }
    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
}
