// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.util;

import org.bukkit.block.Block;

public final class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2); maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public static BoundingBox of(Block block) { return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1); }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public Vector getCenter() { return new Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public BoundingBox shift(double dx, double dy, double dz) { minX += dx; maxX += dx; minY += dy; maxY += dy; minZ += dz; maxZ += dz; return this; }
    /** Grows every side by the amount; a negative amount shrinks it. */
    public BoundingBox expand(double amount) { minX -= amount; minY -= amount; minZ -= amount; maxX += amount; maxY += amount; maxZ += amount; return this; }
    public boolean overlaps(BoundingBox o) { return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ; }
    /**
     * Points on a max face count as inside here, unlike Bukkit, whose contains excludes the max
     * bounds.
     */
    public boolean contains(Vector p) { return p.getX() >= minX && p.getX() <= maxX && p.getY() >= minY && p.getY() <= maxY && p.getZ() >= minZ && p.getZ() <= maxZ; }

    /** The point where the ray enters the box within maxDistance (slab method), or null; a start inside the box hits at once. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {direction.getX(), direction.getY(), direction.getZ()}, lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double enter = 0, exit = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            // A zero direction is not rejected here; Bukkit throws for one.
            if (Math.abs(d[axis]) < 1e-12) { if (s[axis] < lo[axis] || s[axis] > hi[axis]) return null; continue; }
            double t1 = (lo[axis] - s[axis]) / d[axis], t2 = (hi[axis] - s[axis]) / d[axis];
            enter = Math.max(enter, Math.min(t1, t2)); exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) return null;
        }
        // No hit block face is reported here, unlike Bukkit's result.
        return new RayTraceResult(start.clone().add(direction.clone().multiply(enter)), null, null);
    }
    @Override public BoundingBox clone() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
}
