// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

/** Every chunk of the stand-in counts as loaded. */
public record Chunk(World getWorld, int getX, int getZ) {}
