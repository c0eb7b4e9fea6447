// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityExplodeEvent extends CancellableEvent {
    private final Entity entity;
    private final Location location;
    private final List<Block> blocks;
    private float yield;
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks, float yield) { this.entity = entity; this.location = location; this.blocks = blocks; this.yield = yield; }
    public Entity getEntity() { return entity; }
    public Location getLocation() { return location.clone(); }
    /** The blocks it will break; handlers may remove some or all. */
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
}
