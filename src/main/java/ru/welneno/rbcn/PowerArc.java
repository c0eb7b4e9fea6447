package ru.welneno.rbcn;

/**
 * Geometry of the aura drawn behind a player with /power on from rank index 8: a circle standing
 * upright behind the back, turned with the player's yaw.
 */
public final class PowerArc {
    private PowerArc() {}

    /** An offset from the player's feet. */
    public record Point(double x, double y, double z) {}

    /** 1.0 at rank 8 with 1★, plus 0.25 per rank and 0.03 per further star. */
    public static double radius(int rank, int stars) { return 1.0 + Math.max(0, rank - 8) * 0.25 + (Math.clamp(stars, 1, 9) - 1) * 0.03; }

    /** Rank 8 draws 2 layers and rank 11 draws 5; at most 6, since the seventh inner layer (1 - 6 × 0.16) is the last with a positive radius. */
    public static int layers(int rank) { return Math.clamp(rank - 6, 1, 6); }

    /**
     * Turns a local point (x to the player's right, y up, z further back) set backOffset blocks
     * behind the player by the yaw. Yaw 0 faces +Z, so "behind" is -Z and "right" is -X there.
     */
    public static Point point(float yaw, double backOffset, double x, double y, double z) {
        double radians = Math.toRadians(yaw), sin = Math.sin(radians), cos = Math.cos(radians), back = backOffset + z;
        // The back direction is (sin, 0, -cos) and the right-hand direction is (-cos, 0, -sin).
        return new Point(-cos * x + sin * back, y, -sin * x - cos * back);
    }
}
