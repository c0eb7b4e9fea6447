// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends LivingEntity {
    public EnderDragon(EntityType type, Location location) { super(type, location); }
}
