// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

/** A launched entity; the stand-in gives it no flight physics. */
public abstract class Projectile extends Entity {
    private LivingEntity shooter;
    protected Projectile(EntityType type, Location location) { super(type, location); }
    public LivingEntity getShooter() { return shooter; }
    public void setShooter(LivingEntity shooter) { this.shooter = shooter; }
}
