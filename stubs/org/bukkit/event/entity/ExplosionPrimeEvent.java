// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class ExplosionPrimeEvent extends CancellableEvent {
    private final Entity entity;
    private float radius;
    private boolean fire;
    public ExplosionPrimeEvent(Entity entity, float radius, boolean fire) { this.entity = entity; this.radius = radius; this.fire = fire; }
    public Entity getEntity() { return entity; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public boolean getFire() { return fire; }
    public void setFire(boolean fire) { this.fire = fire; }
}
