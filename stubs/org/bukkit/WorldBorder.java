// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

/** The vanilla default border: 29 999 984 blocks from 0,0 on either axis. */
public final class WorldBorder {
    public boolean isInside(Location location) { return Math.abs(location.getX()) < 29_999_984 && Math.abs(location.getZ()) < 29_999_984; }
}
