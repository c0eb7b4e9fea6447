// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** A position in a world; its type is read from and written to the world. */
public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() { return getWorld.typeAt(getX, getY, getZ); }
    public void setType(Material type) { getWorld.setTypeAt(getX, getY, getZ, type); }
    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isLiquid() { return getType().isLiquid(); }
    /** The share of the block broken per tick by hand: plants break at once, solid blocks take 30 ticks per unit of a hardness of 1.5. */
    public float getBreakSpeed(Player player) { return getType().isSolid() ? 1f / 45 : 1f; }
}
