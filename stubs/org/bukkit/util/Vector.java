// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** A mutable 3D vector; like Bukkit's, the arithmetic methods change this vector and return it. */
public final class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distance(Vector v) { return clone().subtract(v).length(); }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public Vector normalize() { double length = length(); return multiply(1 / length); }
    public Vector crossProduct(Vector v) { double nx = y * v.z - v.y * z, ny = z * v.x - v.z * x, nz = x * v.y - v.x * y; x = nx; y = ny; z = nz; return this; }
    /** Rotates around the Y axis by the angle in radians, as Bukkit does. */
    public Vector rotateAroundY(double angle) { double cos = Math.cos(angle), sin = Math.sin(angle), nx = cos * x + sin * z, nz = -sin * x + cos * z; x = nx; z = nz; return this; }
    public Location toLocation(World world) { return new Location(world, x, y, z); }
    @Override public Vector clone() { return new Vector(x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}
