// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.potion;

/** Duration in ticks, -1 for infinite. */
public final class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false, true); }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles; }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
}
