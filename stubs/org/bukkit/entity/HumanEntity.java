// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

/** The player's side of a living entity, as inventory events name the clicking entity. */
public abstract class HumanEntity extends LivingEntity {
    protected HumanEntity(EntityType type, Location location) { super(type, location); }
}
