// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;

public abstract class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }
    private Billboard billboard = Billboard.FIXED;
    protected Display(EntityType type, Location location) { super(type, location); }
    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}
