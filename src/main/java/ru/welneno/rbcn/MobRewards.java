package ru.welneno.rbcn;

import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Hostile mobs by tier: cultivation XP is xp.mob times the tier's multiplier, and a beast core
 * drops with the tier's chance, its rank following the mob.
 */
public final class MobRewards {
    private MobRewards() {}

    /** E is the weakest, S the top tier (wither and ender dragon); the numbers are the fallbacks of xp.tier-multipliers and loot.core-chance. */
    public enum Tier {
        E(1.0, 0.05), D(2.0, 0.1), C(4.0, 0.15), B(8.0, 0.25), S(20.0, 1.0);
        private final double multiplier, coreChance;
        Tier(double multiplier, double coreChance) { this.multiplier = multiplier; this.coreChance = coreChance; }
        private String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Null for players and mobs that are not hostile. */
    public static Tier tier(EntityType type) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SKELETON, STRAY, SPIDER, CAVE_SPIDER, CREEPER, SLIME, MAGMA_CUBE, SILVERFISH -> Tier.E;
            case ENDERMAN, WITCH, BLAZE, PIGLIN, ZOMBIFIED_PIGLIN, HOGLIN, ZOGLIN, PILLAGER, VINDICATOR, GUARDIAN, GHAST, SHULKER -> Tier.D;
            case WITHER_SKELETON, EVOKER, RAVAGER, VEX, PHANTOM -> Tier.C;
            case ELDER_GUARDIAN, PIGLIN_BRUTE, WARDEN -> Tier.B;
            case WITHER, ENDER_DRAGON -> Tier.S;
            default -> null;
        };
    }

    public static double xp(FileConfiguration config, Tier tier) { return config.getDouble("xp.mob", 40) * config.getDouble("xp.tier-multipliers." + tier.key(), tier.multiplier); }

    public static double coreChance(FileConfiguration config, Tier tier) { return config.getDouble("loot.core-chance." + tier.key(), tier.coreChance); }

    /** E gives I, D III, C IV (phantoms III), B VII and S X; 0 for a mob without a tier. */
    public static int coreRank(EntityType type) {
        Tier tier = tier(type);
        if (tier == null) return 0;
        return switch (tier) { case E -> 1; case D -> 3; case C -> type == EntityType.PHANTOM ? 3 : 4; case B -> 7; case S -> 10; };
    }
}
