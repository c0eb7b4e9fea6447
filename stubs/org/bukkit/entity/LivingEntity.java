// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * A mob or player: health, attributes, potion effects, damage through the damage events, and death
 * through the death event with its drops.
 */
public class LivingEntity extends Entity {
    /**
     * Only the attributes put in by the constructor exist here, so getAttribute gives null for any
     * other, for example ATTACK_SPEED on a player, which a server's player has.
     */
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected double health;
    protected boolean dead;
    private Player killer;
    private boolean gliding;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, type.health));
        attributes.put(Attribute.ARMOR, new AttributeInstance(Attribute.ARMOR, type.armor));
        attributes.put(Attribute.ATTACK_DAMAGE, new AttributeInstance(Attribute.ATTACK_DAMAGE, type.attack));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(Attribute.MOVEMENT_SPEED, this instanceof Player ? 0.1 : 0.25));
        if (this instanceof Player) {
            attributes.put(Attribute.BLOCK_INTERACTION_RANGE, new AttributeInstance(Attribute.BLOCK_INTERACTION_RANGE, 4.5));
            attributes.put(Attribute.ENTITY_INTERACTION_RANGE, new AttributeInstance(Attribute.ENTITY_INTERACTION_RANGE, 3.0));
        }
        health = type.health;
    }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getHealth() { return health; }
    public void setHealth(double value) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (value < 0 || value > max) throw new IllegalArgumentException("Health must be between 0 and " + max + ", but was " + value);
        health = value;
        if (health <= 0 && !dead) die();
    }
    @Override public boolean isDead() { return dead || removed; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public Location getEyeLocation() { return getLocation().add(0, this instanceof Player ? 1.62 : getHeight() * 0.85, 0); }
    /**
     * The body is empty, so the setting is ignored by this stub.
     */
    public void setRemoveWhenFarAway(boolean remove) {}
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    /**
     * These three always give false here, whatever the entity is doing.
     */
    public boolean isSwimming() { return false; }
    public boolean isClimbing() { return false; }
    public boolean isRiptiding() { return false; }
    public boolean isInvisible() { return hasPotionEffect(PotionEffectType.INVISIBILITY); }

    /**
     * This replaces any effect of the same type outright and always reports true. A server merges
     * the new effect with the existing one instead, so a weaker effect does not override a
     * stronger one.
     */
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** A clear line between the eyes, passable blocks and fluids let through. */
    public boolean hasLineOfSight(Entity other) {
        Location eyes = getEyeLocation();
        Location target = other instanceof LivingEntity living ? living.getEyeLocation() : other.getLocation();
        if (eyes.getWorld() != target.getWorld()) return false;
        Vector between = target.toVector().subtract(eyes.toVector());
        return between.lengthSquared() < 1e-6 || getWorld().rayTraceBlocks(eyes, between, between.length(), FluidCollisionMode.NEVER, true) == null;
    }
    /** Launches from the eyes with that velocity; a plain Fireball is a large fireball, as on a server. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) {
        T projectile = getWorld().spawn(getEyeLocation().add(velocity.clone().normalize()), type, p -> { p.setShooter(this); p.setVelocity(velocity); });
        return projectile;
    }

    public void damage(double amount) { damage(amount, null, EntityDamageEvent.DamageCause.CUSTOM); }
    public void damage(double amount, Entity source) { damage(amount, source, source == null ? EntityDamageEvent.DamageCause.CUSTOM : EntityDamageEvent.DamageCause.ENTITY_ATTACK); }
    /** Fires the damage event, then takes what is left after handlers from the health; creative and spectator players take none. */
    public void damage(double amount, Entity source, EntityDamageEvent.DamageCause cause) {
        if (isDead() || this instanceof Player player && (player.getGameMode() == org.bukkit.GameMode.CREATIVE || player.getGameMode() == org.bukkit.GameMode.SPECTATOR)) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, cause, amount) : new EntityDamageByEntityEvent(source, this, cause, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Entity attacker = source instanceof Projectile projectile ? projectile.getShooter() : source;
        if (attacker instanceof Player player) killer = player;
        // No invulnerability ticks are kept here, so every call takes health, even twice in one
        // tick. On a server, hits during no-damage ticks are reduced or ignored.
        setHealth(Math.max(0, health - event.getFinalDamage()));
    }

    /** Fires the death event with the kind's drop; the drops are then dropped and the entity removed. */
    protected void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        if (getType().drop != null) drops.add(new ItemStack(getType().drop));
        EntityDeathEvent event = new EntityDeathEvent(this, drops, getType().exp);
        Bukkit.getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        Bukkit.getServer().recordExp(event.getDroppedExp());
        remove();
    }

    /** One server tick: potion effects run down and end. */
    @Override public void tick() {
        super.tick();
        effects.replaceAll((type, effect) -> effect.getDuration() < 0 ? effect : new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier(), effect.isAmbient(), effect.hasParticles()));
        effects.values().removeIf(effect -> effect.getDuration() == 0);
    }
}
