// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.potion;

/** The effect types the plugin applies. */
public final class PotionEffectType {
    /**
     * Only these types exist in this stub, as plain named constants; Bukkit defines more, keyed
     * through its registry.
     */
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION"), BLINDNESS = new PotionEffectType("BLINDNESS"),
        DARKNESS = new PotionEffectType("DARKNESS"), FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE"), GLOWING = new PotionEffectType("GLOWING"),
        HUNGER = new PotionEffectType("HUNGER"), INVISIBILITY = new PotionEffectType("INVISIBILITY"), JUMP_BOOST = new PotionEffectType("JUMP_BOOST"),
        LEVITATION = new PotionEffectType("LEVITATION"), MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE"), NAUSEA = new PotionEffectType("NAUSEA"),
        NIGHT_VISION = new PotionEffectType("NIGHT_VISION"), POISON = new PotionEffectType("POISON"), REGENERATION = new PotionEffectType("REGENERATION"),
        RESISTANCE = new PotionEffectType("RESISTANCE"), SLOWNESS = new PotionEffectType("SLOWNESS"), SLOW_FALLING = new PotionEffectType("SLOW_FALLING"),
        SPEED = new PotionEffectType("SPEED"), STRENGTH = new PotionEffectType("STRENGTH"), WATER_BREATHING = new PotionEffectType("WATER_BREATHING"),
        WEAKNESS = new PotionEffectType("WEAKNESS"), WITHER = new PotionEffectType("WITHER");
    private final String name;
    private PotionEffectType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
