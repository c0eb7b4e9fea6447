// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class Fireball extends Projectile {
    private float yield = 1;
    private boolean incendiary = true;
    protected Fireball(EntityType type, Location location) { super(type, location); }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
    public boolean isIncendiary() { return incendiary; }
    public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }
}
