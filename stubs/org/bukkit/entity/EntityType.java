// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;

/** The entity kinds the stand-in can spawn, with vanilla sizes, health, attack, armor, dropped experience and a typical drop. */
public enum EntityType {
    /**
     * Only these kinds exist here. The size, health, attack, armor, experience and drop values are
     * this stub's own and are not part of Bukkit's EntityType.
     */
    PLAYER(Player.class, .6, 1.8, 20, 1, 0, 0, null),
    ZOMBIE(LivingEntity.class, .6, 1.95, 20, 3, 2, 5, Material.ROTTEN_FLESH), HUSK(LivingEntity.class, .6, 1.95, 20, 3, 2, 5, Material.ROTTEN_FLESH),
    DROWNED(LivingEntity.class, .6, 1.95, 20, 3, 2, 5, Material.ROTTEN_FLESH), ZOMBIE_VILLAGER(LivingEntity.class, .6, 1.95, 20, 3, 2, 5, Material.ROTTEN_FLESH),
    SKELETON(LivingEntity.class, .6, 1.99, 20, 2, 0, 5, Material.BONE), STRAY(LivingEntity.class, .6, 1.99, 20, 2, 0, 5, Material.BONE),
    SPIDER(LivingEntity.class, 1.4, .9, 16, 2, 0, 5, Material.STRING), CAVE_SPIDER(LivingEntity.class, .7, .5, 12, 2, 0, 5, Material.STRING),
    CREEPER(LivingEntity.class, .6, 1.7, 20, 0, 0, 5, Material.GUNPOWDER), SLIME(LivingEntity.class, 2.04, 2.04, 16, 4, 0, 4, Material.SLIME_BALL),
    MAGMA_CUBE(LivingEntity.class, 2.04, 2.04, 16, 6, 0, 4, Material.MAGMA_CREAM), SILVERFISH(LivingEntity.class, .4, .3, 8, 1, 0, 5, null),
    ENDERMAN(LivingEntity.class, .6, 2.9, 40, 7, 0, 5, Material.ENDER_PEARL), WITCH(LivingEntity.class, .6, 1.95, 26, 0, 0, 5, null),
    BLAZE(Blaze.class, .6, 1.8, 20, 6, 0, 10, Material.BLAZE_ROD), PIGLIN(LivingEntity.class, .6, 1.95, 16, 5, 0, 5, null),
    ZOMBIFIED_PIGLIN(LivingEntity.class, .6, 1.95, 20, 5, 2, 5, Material.ROTTEN_FLESH), HOGLIN(LivingEntity.class, 1.4, 1.4, 40, 6, 0, 5, null),
    ZOGLIN(LivingEntity.class, 1.4, 1.4, 40, 6, 0, 5, null), PILLAGER(LivingEntity.class, .6, 1.95, 24, 5, 0, 5, null),
    VINDICATOR(LivingEntity.class, .6, 1.95, 24, 13, 0, 5, null), GUARDIAN(LivingEntity.class, .85, .85, 30, 6, 0, 10, Material.PRISMARINE_CRYSTALS),
    GHAST(LivingEntity.class, 4, 4, 10, 0, 0, 5, Material.GHAST_TEAR), SHULKER(LivingEntity.class, 1, 1, 30, 0, 20, 5, null),
    WITHER_SKELETON(LivingEntity.class, .7, 2.4, 20, 8, 0, 5, Material.BONE), EVOKER(LivingEntity.class, .6, 1.95, 24, 0, 0, 10, Material.TOTEM_OF_UNDYING),
    RAVAGER(LivingEntity.class, 1.95, 2.2, 100, 12, 0, 20, null), VEX(LivingEntity.class, .4, .8, 14, 9, 0, 3, null),
    PHANTOM(LivingEntity.class, .9, .5, 20, 6, 0, 5, null), ELDER_GUARDIAN(LivingEntity.class, 2, 2, 80, 8, 0, 10, Material.PRISMARINE_CRYSTALS),
    PIGLIN_BRUTE(LivingEntity.class, .6, 1.95, 50, 7, 0, 20, null), WARDEN(LivingEntity.class, .9, 2.9, 500, 30, 0, 5, null),
    WITHER(LivingEntity.class, .9, 3.5, 300, 8, 4, 50, Material.NETHER_STAR), ENDER_DRAGON(EnderDragon.class, 16, 8, 200, 10, 0, 12000, null),
    PIG(LivingEntity.class, .9, .9, 10, 0, 0, 2, null), COW(LivingEntity.class, .9, 1.4, 10, 0, 0, 2, null), SHEEP(LivingEntity.class, .9, 1.3, 8, 0, 0, 2, null),
    CHICKEN(LivingEntity.class, .4, .7, 4, 0, 0, 2, Material.FEATHER), VILLAGER(LivingEntity.class, .6, 1.95, 20, 0, 0, 0, null),
    ARMOR_STAND(ArmorStand.class, .5, 1.975, 20, 0, 0, 0, null),
    ITEM(Item.class, .25, .25, 0, 0, 0, 0, null), FIREBALL(LargeFireball.class, 1, 1, 0, 0, 0, 0, null), TEXT_DISPLAY(TextDisplay.class, 0, 0, 0, 0, 0, 0, null);

    /**
     * These fields are package-private so that LivingEntity can read the base stats and the drop
     * of its kind.
     */
    final Class<? extends Entity> implementation;
    final double width, height, health, attack, armor;
    final int exp;
    final Material drop;

    EntityType(Class<? extends Entity> implementation, double width, double height, double health, double attack, double armor, int exp, Material drop) {
        this.implementation = implementation; this.width = width; this.height = height; this.health = health; this.attack = attack; this.armor = armor; this.exp = exp; this.drop = drop;
    }

    /** The first kind built by that class or one of its subclasses, e.g. Fireball gives FIREBALL. */
    public static EntityType of(Class<? extends Entity> type) {
        // This matches in declaration order and skips PLAYER. So a request for LivingEntity or
        // Entity gives ZOMBIE, and one for Projectile gives FIREBALL.
        for (EntityType value : values()) if (type.isAssignableFrom(value.implementation) && value != PLAYER) return value;
        throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
    }
    public Entity create(Location at) {
        if (this == PLAYER) throw new IllegalArgumentException("Players join, they are not spawned");
        // Each implementation class needs a public constructor taking (EntityType, Location). A
        // missing or failing one surfaces as IllegalStateException.
        try { return implementation.getDeclaredConstructor(EntityType.class, Location.class).newInstance(this, at); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
