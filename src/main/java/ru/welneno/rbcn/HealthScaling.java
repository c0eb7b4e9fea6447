/*
 * Computes a player's maximum health: a base that grows with rank and stars, times a multiplier
 * that grows only from rank 8 upward, plus 10 per absorbed flame and the soul bonus.
 */
package ru.welneno.rbcn;

/**
 * Health scaling curve; ranks below 8 keep a multiplier of 1.
 */
public final class HealthScaling {
    private HealthScaling() {
    }

    public static double multiplier(int rank, int stars, int stage) {
        if (rank < 8) return 1.0;
        int safeStars = Math.max(1, Math.min(9, stars));
        int safeStage = Math.max(1, Math.min(9, stage));
        // Counts steps through rank, stars and stage, each step worth 0.5%. For example, rank 10
        // with 9 stars at stage 9 gives index 242, about 3.34, which is then doubled.
        int index = (rank - 8) * 81 + (safeStars - 1) * 9 + safeStage - 1;
        double value = Math.pow(1.005, index);
        if (rank == 8 || rank == 9) {
            value *= Math.pow(1.014, safeStars - 1) * Math.pow(0.998, safeStage - 1);
        }
        if (rank == 10 && safeStars == 9 || rank >= 11) value *= 2.0;
        return value;
    }

    public static double maxHealth(int rank, int stars, int stage, int absorbedFlames, double soulBonus) {
        double base = 40.0 + rank * rank * 5.0 + (rank * 9 + Math.max(1, stars) - 1) * 2.0;
        return Math.max(1.0, base * multiplier(rank, stars, stage) + Math.max(0, absorbedFlames) * 10.0 + soulBonus);
    }
}
