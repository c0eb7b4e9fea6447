// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

/** Only the particles the plugin draws; the stand-in counts them per world instead of drawing. */
public enum Particle {
    BLOCK, BUBBLE_POP, CLOUD, CRIT, DRAGON_BREATH, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION, FLAME, FLASH, GUST,
    HAPPY_VILLAGER, HEART, PORTAL, REVERSE_PORTAL, SMOKE, SNOWFLAKE, SOUL, SOUL_FIRE_FLAME, SPLASH, SWEEP_ATTACK, WITCH;

    public record DustOptions(Color color, float size) {}
}
