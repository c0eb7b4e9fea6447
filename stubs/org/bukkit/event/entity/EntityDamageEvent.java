// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** Armour is not modelled: the final damage is the damage. */
public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause { CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, STARVATION, POISON, MAGIC, WITHER, FREEZE, KILL, CUSTOM }
    private final Entity entity;
    private final DamageCause cause;
    private double damage;
    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { this.entity = entity; this.cause = cause; this.damage = damage; }
    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public double getFinalDamage() { return damage; }
}
