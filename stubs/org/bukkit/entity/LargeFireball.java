// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

public class LargeFireball extends Fireball {
    public LargeFireball(EntityType type, Location location) { super(type, location); }
}
