/*
 * Resolves and applies one spell-like technique for a player, choosing its behaviour by the
 * technique's numeric kind (10 to 49) and scaling duration, power, radius and range from rank,
 * balance tier and variant. Target selection is layered: clearRange clips sight lines at the first
 * solid or unloaded block, and aimed, around and cone build on it and filter through eligible.
 * Damage goes through the plugin's antiCheat.techniqueDamage, and healing goes through a
 * cancellable regain event. Delayed effects run through later, which re-finds the caster by UUID
 * and re-checks that they are still valid and near the spot.
 */
package ru.welneno.rbcn;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class ExpandedTechniques {
    private final RBCNPlugin plugin;

    ExpandedTechniques(RBCNPlugin plugin) { this.plugin = plugin; }

    /**
     * Returns true when the technique took effect; returns false for an unknown kind and whenever
     * noTarget is hit, such as no valid target, a blocked teleport or nothing to heal or cleanse.
     * Self-buff kinds have no failure path once reached.
     */
    boolean cast(Player player, PlayerData data, Rules.Technique technique) {
        int kind = technique.kind(), rank = technique.requiredRank(), tier = technique.balanceTier();
        // Duration is in ticks (20 per second). For example, rank 3, tier 1 and variant 2 give
        // (5+3+2+3)*20 = 260 ticks.
        int duration = (5 + rank + tier * 2 + (technique.variant() == 2 ? 3 : 0)) * 20;
        // With the same inputs, power is scaled by 1 + 3*0.12 = 1.36, and radius is 3.5 + 0.96 +
        // 0.3 + 0.6 = 5.36 blocks.
        double power = technique.power() * (1.0 + rank * 0.12), radius = 3.5 + rank * 0.32 + tier * 0.3 + (technique.variant() == 2 ? 0.6 : 0.0);
        // With the same inputs, range is 10+3+1+2 = 16 blocks.
        double range = 10 + rank + tier + (technique.variant() == 2 ? 2 : 0);
        // Offset one block up from the feet so area checks are measured from roughly body height.
        Location center = player.getLocation().add(0, 1, 0);
        switch (kind) {
            case 10 -> {
                // minDot is the cosine of the half-angle, so 0.65 keeps entities within about 49
                // degrees of the look direction.
                List<LivingEntity> targets = cone(player, radius + 3.0, 0.65);
                if (targets.isEmpty()) return noTarget(player);
                targets.forEach(t -> { hit(player, t, power, Particle.FLAME); ignite(t, duration / 2); });
                beam(player.getEyeLocation(), player.getEyeLocation().getDirection(), radius + 3, Particle.FLAME);
            }
            case 11 -> {
                List<LivingEntity> targets = around(player, center, radius);
                if (targets.isEmpty()) return noTarget(player);
                ring(center, radius, Particle.FLAME);
                targets.forEach(t -> { hit(player, t, power * 0.85, Particle.FLAME); ignite(t, duration / 3); });
            }
            case 12 -> {
                List<LivingEntity> targets = around(player, center, radius);
                if (targets.isEmpty()) return noTarget(player);
                ring(center, radius, Particle.SOUL_FIRE_FLAME);
                // Lower damage than the plain fire ring, traded for pulling every target toward
                // the caster.
                targets.forEach(t -> { hit(player, t, power * 0.55, Particle.SOUL_FIRE_FLAME); pull(t, center, 0.65); ignite(t, duration / 2); });
            }
            case 13 -> {
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                hit(player, target, power * 1.25, Particle.SNOWFLAKE);
                effect(target, PotionEffectType.SLOWNESS, duration / 2, 1 + tier / 2);
            }
            case 14 -> {
                List<LivingEntity> targets = around(player, center, radius);
                if (targets.isEmpty()) return noTarget(player);
                ring(center, radius, Particle.SNOWFLAKE);
                // Freeze ticks grow by 80 per cast but are capped at 40 past the entity's maximum,
                // so repeated casts cannot stack freezing without bound.
                targets.forEach(t -> { hit(player, t, power * 0.35, Particle.SNOWFLAKE); t.setFreezeTicks(Math.min(t.getMaxFreezeTicks() + 40, t.getFreezeTicks() + 80)); effect(t, PotionEffectType.SLOWNESS, duration / 2, 2 + tier / 2); });
            }
            case 15 -> {
                // impact falls back to a point along the line of sight when no entity is aimed at,
                // so this works on empty ground too.
                Location impact = impact(player, range);
                if (impact == null) return noTarget(player);
                ring(impact, radius, Particle.SNOWFLAKE);
                for (int i = 0; i < 3; i++) {
                    // Three pulses, at 10, 30 and 50 ticks. Each pulse re-scans the area, so
                    // entities that walk in later are also hit.
                    later(player, impact, 10L + i * 20L, p -> {
                        ring(impact, radius, Particle.SNOWFLAKE);
                        for (LivingEntity t : around(p, impact, radius)) { hit(p, t, power * 0.40, Particle.SNOWFLAKE); effect(t, PotionEffectType.SLOWNESS, 40, 1); }
                    });
                }
            }
            case 16 -> {
                LivingEntity current = aimed(player, range);
                if (current == null) return noTarget(player);
                // Chain: each jump picks the nearest not-yet-hit entity around the last target
                Set<UUID> hit = new HashSet<>();
                Location from = player.getEyeLocation();
                // The chain makes 3 + tier hops at most and stops early when no unhit entity is
                // within 5 blocks.
                for (int i = 0; i < 3 + tier && current != null; i++) {
                    Location to = current.getLocation().add(0, 1, 0);
                    trace(from, to, Particle.ELECTRIC_SPARK);
                    // Damage falls off per hop: full, then 0.78, then 0.6084 of power, and so on.
                    hit(player, current, power * Math.pow(0.78, i), Particle.ELECTRIC_SPARK);
                    hit.add(current.getUniqueId());
                    from = to;
                    // around sorts nearest first, so findFirst picks the closest entity that has
                    // not been hit yet.
                    current = around(player, to, 5.0).stream().filter(t -> !hit.contains(t.getUniqueId())).findFirst().orElse(null);
                }
            }
            case 17 -> {
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                Location impact = target.getLocation().add(0, 1, 0);
                ring(impact, 2.5, Particle.ELECTRIC_SPARK);
                // Delayed by one second. strikeLightningEffect is only visual, so the listed
                // targets take damage through hit.
                later(player, impact, 20L, p -> {
                    impact.getWorld().strikeLightningEffect(impact);
                    for (LivingEntity t : around(p, impact, 2.5)) hit(p, t, power * 1.5, Particle.ELECTRIC_SPARK);
                });
            }
            case 18 -> { effect(player, PotionEffectType.SPEED, duration, 1 + tier / 2); effect(player, PotionEffectType.RESISTANCE, duration, 0); burst(center, Particle.ELECTRIC_SPARK); }
            case 19 -> {
                List<LivingEntity> targets = cone(player, radius + 4.0, 0.45);
                if (targets.isEmpty()) return noTarget(player);
                targets.forEach(t -> hit(player, t, power * 0.9, Particle.SWEEP_ATTACK));
                // Five particle lines fanned about 0.22 radians apart show the sweep. Only the
                // cone query decides who is hit.
                for (int i = -2; i <= 2; i++) beam(player.getEyeLocation(), player.getEyeLocation().getDirection().rotateAroundY(i * 0.22), radius + 4, Particle.CLOUD);
            }
            case 20 -> {
                List<LivingEntity> targets = around(player, center, radius);
                if (targets.isEmpty()) return noTarget(player);
                // setY replaces only the vertical velocity, so horizontal motion is kept while the
                // target is launched upward.
                targets.forEach(t -> { hit(player, t, power * 0.45, Particle.CLOUD); t.setVelocity(t.getVelocity().setY(0.65 + tier * 0.12)); });
                // Four stacked rings that rise 0.7 blocks each and widen with height draw a
                // funnel.
                for (int i = 0; i < 4; i++) ring(center.clone().add(0, i * 0.7, 0), radius * (0.4 + i * 0.12), Particle.CLOUD);
            }
            case 21 -> {
                List<LivingEntity> targets = around(player, center, radius);
                if (targets.isEmpty()) return noTarget(player);
                targets.forEach(t -> { hit(player, t, power * 0.30, Particle.CLOUD); push(t, center, 1.0 + tier * 0.15); });
                ring(center, radius, Particle.CLOUD);
            }
            case 22 -> {
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                Location anchor = target.getLocation().add(0, 1, 0);
                ring(anchor, radius, Particle.REVERSE_PORTAL);
                for (LivingEntity t : around(player, anchor, radius)) { hit(player, t, power * 0.45, Particle.REVERSE_PORTAL); pull(t, anchor, 0.85); effect(t, PotionEffectType.SLOWNESS, 40, 1); }
            }
            case 23 -> {
                Location eye = player.getEyeLocation();
                Vector dir = eye.getDirection();
                // The beam runs up to five blocks past the normal range, but it stops at the first
                // obstacle.
                double len = clearRange(eye, dir, range + 5);
                // Entities within 1.5 blocks of the line of sight, up to the first obstacle
                List<LivingEntity> targets = around(player, eye.clone().add(dir.clone().multiply(len / 2)), len / 2 + 1.0).stream()
                        .filter(t -> { Vector v = t.getBoundingBox().getCenter().subtract(eye.toVector()); double along = v.dot(dir); return along >= 0 && along <= len && v.subtract(dir.clone().multiply(along)).lengthSquared() <= 2.25; }).toList();
                if (targets.isEmpty()) return noTarget(player);
                beam(eye, dir, len, Particle.REVERSE_PORTAL);
                targets.forEach(t -> hit(player, t, power * 1.15, Particle.REVERSE_PORTAL));
            }
            case 24 -> {
                // Dash backwards, opposite to the horizontal look direction
                Vector dir = player.getEyeLocation().getDirection().setY(0);
                // The horizontal direction is near zero when looking straight up or down, so there
                // is no direction to dash in.
                if (dir.lengthSquared() < 0.001) return noTarget(player);
                // blinkPoint returns the farthest safe spot up to 4 + tier blocks behind the
                // caster.
                Location to = blinkPoint(player.getLocation(), dir.normalize().multiply(-1), 4 + tier);
                if (to == null || !player.teleport(to)) return noTarget(player);
                player.setFallDistance(0); burst(to, Particle.PORTAL);
            }
            case 25 -> {
                // Teleport behind the target
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                Vector dir = target.getLocation().getDirection().setY(0);
                if (dir.lengthSquared() < 0.001) return noTarget(player);
                // Lands 1.6 blocks opposite the target's horizontal facing. Keeping the caster's
                // own yaw and pitch means the view does not snap.
                Location to = target.getLocation().subtract(dir.normalize().multiply(1.6));
                to.setYaw(player.getLocation().getYaw()); to.setPitch(player.getLocation().getPitch());
                Vector v = to.toVector().subtract(player.getLocation().toVector());
                double d = v.length();
                // The destination must be safe, the first step toward it must be safe, and every
                // 0.25-block sample on the way must pass clearPath. If any check fails, or the
                // teleport is refused, the cast fails.
                if (d < 0.1 || !Techniques.safeBox(to) || blinkPoint(player.getLocation(), v.normalize(), d) == null || !clearPath(player.getLocation(), to) || !player.teleport(to)) return noTarget(player);
                player.setFallDistance(0); burst(to, Particle.PORTAL);
            }
            case 26 -> {
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                hit(player, target, power, Particle.SOUL);
                effect(target, PotionEffectType.WEAKNESS, duration / 2, 1 + tier / 2);
            }
            case 27 -> {
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                hit(player, target, power * 0.4, Particle.SOUL);
                if (target instanceof Player victim) {
                    PlayerData d = plugin.data(victim);
                    // Drains 15 + 5*rank + 5*tier qi, floored at zero. For example, rank 3 and
                    // tier 1 take 35. It is saved right away because the victim's data was changed
                    // here.
                    d.qi = Math.max(0, d.qi - (15 + rank * 5 + tier * 5));
                    plugin.save(victim);
                } else effect(target, PotionEffectType.WEAKNESS, duration, 2);
            }
            case 28 -> {
                List<LivingEntity> targets = around(player, center, radius + 6.0);
                if (targets.isEmpty()) return noTarget(player);
                for (LivingEntity t : targets) effect(t, PotionEffectType.GLOWING, duration, 0);
                burst(center, Particle.ENCHANT);
            }
            // The heal fraction grows with rank and tier. For example, rank 3 and tier 1 give 0.08
            // + 0.018 + 0.015 = 0.113 of max health.
            case 29 -> { if (!heal(player, 0.08 + rank * 0.006 + tier * 0.015)) return noTarget(player); burst(center, Particle.HEART); }
            case 30 -> {
                // Fire or freezing counts as a change, so clearing only those still counts as a
                // successful cast.
                boolean changed = player.getFireTicks() > 0 || player.getFreezeTicks() > 0;
                player.setFireTicks(0); player.setFreezeTicks(0);
                for (PotionEffectType type : List.of(PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.SLOWNESS, PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS, PotionEffectType.NAUSEA, PotionEffectType.MINING_FATIGUE, PotionEffectType.DARKNESS, PotionEffectType.HUNGER, PotionEffectType.LEVITATION)) {
                    if (player.hasPotionEffect(type)) { player.removePotionEffect(type); changed = true; }
                }
                // A cast that removed nothing fails, so it does not count as used.
                if (!changed) return noTarget(player); burst(center, Particle.HAPPY_VILLAGER);
            }
            // The caster heals only if the hit actually lowered the target's health, so a
            // cancelled or blocked hit gives nothing back.
            case 31 -> { LivingEntity target = aimed(player, range); if (target == null) return noTarget(player); double before = target.getHealth(); hit(player, target, power * 0.85, Particle.SOUL); if (target.getHealth() < before) heal(player, 0.035 + rank * 0.004 + tier * 0.008); }
            case 32 -> { effect(player, PotionEffectType.REGENERATION, duration, 1 + tier / 2); burst(center, Particle.HEART); }
            case 33 -> { effect(player, PotionEffectType.ABSORPTION, duration, 1 + tier + rank / 4); burst(center, Particle.ENCHANT); }
            case 34 -> { effect(player, PotionEffectType.RESISTANCE, duration, Math.min(3, 1 + tier)); effect(player, PotionEffectType.SLOWNESS, duration, 1); burst(center, Particle.CRIT); }
            case 35 -> { effect(player, PotionEffectType.SPEED, duration, 1 + tier / 2); effect(player, PotionEffectType.JUMP_BOOST, duration, 1 + tier / 2); burst(center, Particle.CLOUD); }
            case 36 -> { effect(player, PotionEffectType.SLOW_FALLING, duration * 2, 0); player.setFallDistance(0); burst(center, Particle.CLOUD); }
            case 37 -> { effect(player, PotionEffectType.WATER_BREATHING, duration * 3, 0); burst(center, Particle.BUBBLE_POP); }
            case 38 -> { effect(player, PotionEffectType.FIRE_RESISTANCE, duration * 2, 0); player.setFireTicks(0); burst(center, Particle.FLAME); }
            // At least 240 ticks, so night vision lasts a useful time even at low rank.
            case 39 -> { effect(player, PotionEffectType.NIGHT_VISION, Math.max(240, duration * 4), 0); burst(center, Particle.ENCHANT); }
            case 40 -> { effect(player, PotionEffectType.INVISIBILITY, duration, 0); burst(center, Particle.SMOKE); }
            case 41, 42, 43, 44, 45 -> {
                LivingEntity target = aimed(player, range);
                if (target == null) return noTarget(player);
                // Every affliction kind shares a weak hit. The inner switch then picks the
                // debuffs; amplifiers are zero-based, so 1 means level II.
                hit(player, target, power * 0.25, Particle.WITCH);
                switch (kind) {
                    case 41 -> effect(target, PotionEffectType.POISON, duration, Math.min(2, tier));
                    case 42 -> { effect(target, PotionEffectType.SLOWNESS, duration, 2 + tier / 2); effect(target, PotionEffectType.MINING_FATIGUE, duration, tier); }
                    case 43 -> { effect(target, PotionEffectType.WEAKNESS, duration, 1 + tier / 2); effect(target, PotionEffectType.SLOWNESS, duration / 2, 1); }
                    // Like the qi drain above, but 20 + 3*rank + 5*tier. The victim's data is
                    // saved at once.
                    case 44 -> { effect(target, PotionEffectType.WITHER, duration, Math.min(2, tier)); if (target instanceof Player victim) { PlayerData d = plugin.data(victim); d.qi = Math.max(0, d.qi - 20.0 - rank * 3 - tier * 5); plugin.save(victim); } }
                    case 45 -> { effect(target, PotionEffectType.POISON, duration, 1); effect(target, PotionEffectType.WEAKNESS, duration, 1); effect(target, PotionEffectType.NAUSEA, duration, 0); }
                }
            }
            case 46 -> {
                // The stomp needs the caster on the ground, and it only hits targets that are also
                // grounded.
                if (!player.isOnGround()) return noTarget(player);
                List<LivingEntity> targets = around(player, center, radius).stream().filter(Entity::isOnGround).toList();
                if (targets.isEmpty()) return noTarget(player);
                ring(center.clone().subtract(0, 0.8, 0), radius, Particle.CRIT);
                targets.forEach(t -> { hit(player, t, power * 1.15, Particle.CRIT); effect(t, PotionEffectType.SLOWNESS, 40, 1); });
            }
            case 47 -> {
                Location impact = impact(player, range);
                if (impact == null) return noTarget(player);
                ring(impact, radius, Particle.FLAME);
                // The blast follows a 35-tick warning ring and hits anything in the radius at that
                // moment for 1.6 times power.
                later(player, impact, 35L, p -> { burst(impact, Particle.EXPLOSION); around(p, impact, radius).forEach(t -> hit(p, t, power * 1.6, Particle.FLAME)); });
            }
            case 48 -> {
                List<LivingEntity> targets = cone(player, radius + 3.0, 0.6);
                if (targets.isEmpty()) return noTarget(player);
                // Puts out fire on each target as well as pushing it back.
                targets.forEach(t -> { hit(player, t, power * 0.65, Particle.SPLASH); t.setFireTicks(0); push(t, center, 0.8); });
                beam(player.getEyeLocation(), player.getEyeLocation().getDirection(), radius + 3, Particle.SPLASH);
            }
            case 49 -> {
                double max = Rules.maxQi(data.rank, data.stars);
                // Fails when qi is already within 2 of the cap, so the cast is not spent for
                // nothing.
                if (data.qi >= max - 2.0) return noTarget(player);
                // Adds a share of max qi, capped at max. For example, tier 1 and variant 2 give
                // 0.12 + 0.02 + 0.04 = 0.18 of max.
                data.qi = Math.min(max, data.qi + max * (0.12 + tier * 0.02 + (technique.variant() == 2 ? 0.04 : 0)));
                burst(center, Particle.ENCHANT);
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Excludes the caster, armor stands, invalid or dead entities and those in other worlds.
     * Players are allowed only with world PvP on, outside creative or spectator, and not flagged
     * dead or spirit in plugin data.
     */
    private boolean eligible(Player actor, LivingEntity entity) {
        if (entity == actor || entity instanceof ArmorStand || !entity.isValid() || entity.isDead() || !entity.getWorld().equals(actor.getWorld())) return false;
        if (!(entity instanceof Player player)) return true;
        return actor.getWorld().getPVP() && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR && !plugin.data(player).dead && !plugin.data(player).spirit;
    }

    private List<LivingEntity> around(Player actor, Location center, double radius) {
        // A cube query first, then an exact sphere check measured from one block above each
        // entity's feet. Results are sorted nearest first by feet distance and capped at 24, with
        // line of sight from the caster required.
        return center.getWorld().getNearbyEntities(center, radius, radius, radius).stream()
                .filter(LivingEntity.class::isInstance).map(LivingEntity.class::cast)
                .filter(entity -> eligible(actor, entity) && entity.getLocation().add(0, 1, 0).distanceSquared(center) <= radius * radius && actor.hasLineOfSight(entity))
                .sorted(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(center))).limit(24).toList();
    }

    private List<LivingEntity> cone(Player actor, double range, double minDot) {
        Location eye = actor.getEyeLocation();
        Vector direction = eye.getDirection();
        // The cone reuses the sphere query around the caster and then filters by angle from the
        // eye. An entity whose center is at the eye counts as inside.
        return around(actor, actor.getLocation().add(0, 1, 0), range).stream().filter(entity -> {
            Vector v = entity.getBoundingBox().getCenter().subtract(eye.toVector());
            return v.lengthSquared() < 0.01 || v.normalize().dot(direction) >= minDot;
        }).toList();
    }

    private LivingEntity aimed(Player actor, double range) {
        Location eye = actor.getEyeLocation();
        Vector direction = eye.getDirection();
        // Limiting the entity ray to clear space keeps entities behind walls from being picked.
        double clear = clearRange(eye, direction, range);
        if (clear <= 0) return null;
        // The 0.45 ray size widens the ray so aim need not be exact.
        RayTraceResult result = actor.getWorld().rayTraceEntities(eye, direction, clear, 0.45,
                entity -> entity instanceof LivingEntity living && eligible(actor, living));
        // The caster's line-of-sight check is a second test on top of the ray trace.
        return result == null || !(result.getHitEntity() instanceof LivingEntity entity) || !actor.hasLineOfSight(entity) ? null : entity;
    }

    private Location impact(Player actor, double range) {
        LivingEntity target = aimed(actor, range);
        if (target != null) return target.getLocation().add(0, 1, 0);
        Location eye = actor.getEyeLocation();
        Vector direction = eye.getDirection();
        double clear = clearRange(eye, direction, range);
        // Null if a wall is closer than one block. Otherwise the point sits 0.25 blocks short of
        // the obstacle, but no closer than 0.5 blocks to the eye.
        if (clear < 1.0) return null;
        return eye.add(direction.multiply(Math.max(0.5, clear - 0.25)));
    }

    /**
     * Returns how far the line from the eye stays in loaded, passable space, at most range. 0
     * means blocked right away.
     */
    private double clearRange(Location eye, Vector direction, double range) {
        World world = eye.getWorld();
        double clear = 0;
        // Samples every 0.25 blocks and stops at the first unloaded or solid sample.
        for (double d = 0.25; d <= range; d += 0.25) {
            Location sample = eye.clone().add(direction.clone().multiply(d));
            if (!loaded(sample) || !sample.getBlock().isPassable()) break;
            clear = d;
        }
        if (clear <= 0) return 0;
        // This ray trace can only shorten the result, catching a collision surface that lies
        // between two samples. Fluids are ignored and passable blocks are skipped.
        RayTraceResult result = world.rayTraceBlocks(eye, direction, clear, FluidCollisionMode.NEVER, true);
        return result == null ? clear : Math.min(clear, result.getHitPosition().distance(eye.toVector()));
    }

    private boolean loaded(Location location) {
        World world = location.getWorld();
        // Checks the height range, the world border and the chunk, where block coordinate >> 4
        // gives the chunk coordinate. This keeps sampling and particles from touching unloaded
        // chunks.
        return location.getY() >= world.getMinHeight() && location.getY() < world.getMaxHeight() && world.getWorldBorder().isInside(location) && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * Returns the last sample that passes Techniques.safeBox before the first failing one. It is
     * null if the first 0.25-block step already fails or if range is under 0.25.
     */
    private Location blinkPoint(Location origin, Vector direction, double range) {
        Location safe = null;
        for (double d = 0.25; d <= range; d += 0.25) {
            Location candidate = origin.clone().add(direction.clone().multiply(d));
            if (!Techniques.safeBox(candidate)) break;
            safe = candidate;
        }
        return safe;
    }

    private boolean clearPath(Location from, Location to) {
        Vector delta = to.toVector().subtract(from.toVector());
        double length = delta.length();
        if (length < 0.01) return true;
        Vector step = delta.normalize();
        // Samples strictly before the end, then checks the end point itself. A path shorter than
        // 0.01 counts as clear.
        for (double d = 0.25; d < length; d += 0.25) if (!Techniques.safeBox(from.clone().add(step.clone().multiply(d)))) return false;
        return Techniques.safeBox(to);
    }

    private void hit(Player actor, LivingEntity target, double damage, Particle particle) {
        // Checked again because delayed and chained hits can reach targets whose state has changed
        // since they were picked.
        if (!eligible(actor, target)) return;
        plugin.antiCheat.techniqueDamage(actor, target, damage);
        // Particles play whether or not techniqueDamage actually applied damage.
        burst(target.getLocation().add(0, 1, 0), particle);
    }

    private void effect(LivingEntity entity, PotionEffectType type, int duration, int amplifier) {
        if (!entity.isDead()) entity.addPotionEffect(new PotionEffect(type, duration, amplifier));
    }

    /**
     * Never shortens a fire that is already burning longer.
     */
    private void ignite(LivingEntity entity, int ticks) { if (!entity.isDead()) entity.setFireTicks(Math.max(entity.getFireTicks(), ticks)); }

    private void pull(LivingEntity entity, Location center, double power) {
        Vector direction = center.toVector().subtract(entity.getLocation().toVector());
        // Replaces the current velocity: a fixed horizontal speed toward the center plus a 0.18
        // lift. An entity already at the center is left alone.
        if (direction.lengthSquared() > 0.01 && !entity.isDead()) entity.setVelocity(direction.normalize().multiply(power).setY(0.18));
    }

    private void push(LivingEntity entity, Location center, double power) {
        // Horizontal only before the fixed 0.25 lift is added, so a target below the caster is not
        // driven into the ground.
        Vector direction = entity.getLocation().toVector().subtract(center.toVector()).setY(0);
        if (direction.lengthSquared() > 0.01 && !entity.isDead()) entity.setVelocity(direction.normalize().multiply(power).setY(0.25));
    }

    private boolean heal(Player player, double fraction) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute == null || player.isDead()) return false;
        double max = attribute.getValue();
        // Capped at the missing health. For example, max 20, health 15 and fraction 0.113 give
        // min(5, 2.26) = 2.26.
        double amount = Math.min(max - player.getHealth(), max * fraction);
        if (amount <= 0) return false;
        EntityRegainHealthEvent event = new EntityRegainHealthEvent(player, amount, EntityRegainHealthEvent.RegainReason.MAGIC);
        // Firing the regain event lets other listeners cancel or change the amount. The final
        // value is capped again at max health.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getAmount() <= 0) return false;
        player.setHealth(Math.min(max, player.getHealth() + event.getAmount()));
        return true;
    }

    private void later(Player player, Location expectedLocation, long delay, Consumer<Player> action) {
        UUID uuid = player.getUniqueId();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Looked up again by UUID, since the player object may be stale after the delay.
            Player online = Bukkit.getPlayer(uuid);
            if (online != null && online.isOnline() && !online.isDead() && online.getWorld().equals(expectedLocation.getWorld()) && loaded(expectedLocation)
                    && !plugin.data(online).dead && !plugin.data(online).spirit && online.getLocation().distanceSquared(expectedLocation) < 64.0 * 64.0) {
                action.accept(online);
            }
        }, delay);
    }

    /**
     * 14 particles spread about a third of a block around the point, and only in loaded space.
     */
    private void burst(Location location, Particle particle) { if (loaded(location)) location.getWorld().spawnParticle(particle, location, 14, 0.35, 0.4, 0.35, 0.02); }

    private void ring(Location center, double radius, Particle particle) {
        for (int i = 0; i < 32; i++) {
            // 32 steps of pi/16 make one full circle, drawn flat at the center's height.
            double angle = Math.PI * i / 16.0;
            Location point = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            if (loaded(point)) point.getWorld().spawnParticle(particle, point, 1, 0, 0, 0, 0);
        }
    }

    private void beam(Location from, Vector direction, double range, Particle particle) {
        // The beam stops at the first obstacle, so particles never draw through walls.
        double clear = clearRange(from, direction, range);
        for (double d = 0.5; d <= clear; d += 0.5) {
            Location point = from.clone().add(direction.clone().multiply(d));
            point.getWorld().spawnParticle(particle, point, 2, 0.07, 0.07, 0.07, 0);
        }
    }

    private void trace(Location from, Location to, Particle particle) {
        Vector offset = to.toVector().subtract(from.toVector());
        double length = offset.length();
        // Skipped when both points nearly coincide, because normalize needs a non-zero vector.
        if (length > 0.01) beam(from, offset.normalize(), length, particle);
    }

    /**
     * Sends the player a failure message and returns false, so a cast path can end with return
     * noTarget(player).
     */
    private boolean noTarget(Player player) {
        Lang.send(player, "§eНет подходящей цели или условия для применения техники не выполнены.");
        return false;
    }
}
