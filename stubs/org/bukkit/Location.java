// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public final class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0, 0); }
    public Location(World world, double x, double y, double z, float yaw, float pitch) { this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }
    public Vector toVector() { return new Vector(x, y, z); }
    /** The unit vector of yaw and pitch: yaw 0 faces +Z, yaw 90 faces -X, pitch 90 faces down. */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        return new Vector(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
    }
    /** Turns to face along the vector. */
    public Location setDirection(Vector v) {
        double horizontal = Math.hypot(v.getX(), v.getZ());
        // This stub gives a yaw from -180 to 180, while Bukkit's setDirection normalises the yaw
        // to 0 up to 360.
        if (horizontal > 1e-9) yaw = (float) Math.toDegrees(Math.atan2(-v.getX(), v.getZ()));
        pitch = (float) Math.toDegrees(Math.atan2(-v.getY(), horizontal));
        return this;
    }
    public double distanceSquared(Location other) {
        if (other.world != world) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + other.world.getName());
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }
    public double distance(Location other) { return Math.sqrt(distanceSquared(other)); }
    @Override public Location clone() { return new Location(world, x, y, z, yaw, pitch); }
    @Override public boolean equals(Object o) { return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch; }
    @Override public int hashCode() { return java.util.Objects.hash(world, x, y, z, yaw, pitch); }
    /**
     * Formats the world name and coordinates to two decimals, unlike Bukkit, whose form is
     * Location{world=...,x=...,...}.
     */
    @Override public String toString() { return String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f", world.getName(), x, y, z); }
}
