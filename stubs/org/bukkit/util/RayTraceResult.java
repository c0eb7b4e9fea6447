// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public record RayTraceResult(Vector getHitPosition, Block getHitBlock, Entity getHitEntity) {}
