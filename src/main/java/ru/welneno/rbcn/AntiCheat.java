/*
 * Watches Bukkit player events for impossible reach, attack, mining, clicking and movement
 * patterns, cancelling or rolling back some actions and logging warnings limited to one per five
 * seconds. Per-player state lives in UUID-keyed maps that quit() clears, and a repeating task
 * advances an internal tick counter that groups events into server ticks. Velocity, damage and
 * teleport events open a 1200 ms grace window in which movement checks are skipped, and
 * techniqueDamage marks plugin-caused hits so attack() ignores them. Each check can be switched
 * off by its "anticheat.checks." config key, and players with the bypass permission or in creative
 * or spectator mode are exempt.
 */
package ru.welneno.rbcn;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class AntiCheat implements Listener {
    private final RBCNPlugin plugin;
    /**
     * Incremented once per tick by the task started in the constructor; it is the clock for the
     * multihit and movement checks.
     */
    private long serverTick = 0;
    /**
     * tick and hits count attacks within one server tick, blockedSight is a decaying counter of
     * hits without line of sight, and swings holds nanoTime stamps of recent arm swings.
     */
    private static final class Combat { long tick = -1; int hits; int blockedSight; final Deque<Long> swings = new ArrayDeque<>(); }
    private final Map<UUID, Combat> combat = new HashMap<>();
    // Target currently hit by a plugin technique per attacker; such hits skip the attack checks
    private final Map<UUID, UUID> techniqueHits = new HashMap<>();
    /**
     * Saves the attacker's previous marked target and restores it in finally, so nested calls and
     * calls that throw both leave the outer mark intact; attack() compares the damaged entity
     * against this mark.
     */
    void techniqueDamage(Player player, LivingEntity entity, double damage) {
        UUID id = player.getUniqueId();
        UUID old = techniqueHits.put(id, entity.getUniqueId());
        try { entity.damage(damage, player); } finally {
            if (old == null) techniqueHits.remove(id); else techniqueHits.put(id, old);
        }
    }
    /**
     * Both the master switch and the per-check key default to true, so a missing key leaves the
     * check on.
     */
    private boolean enabled(String c){return plugin.getConfig().getBoolean("anticheat.enabled",true)&&plugin.getConfig().getBoolean("anticheat.checks."+c,true);}
    private final Map<UUID, Map<String, Long>> alerts = new HashMap<>();
    /**
     * Rate limit is per player and per reason: a second "reach" alert within 5000 ms is dropped,
     * but a "multihit" alert in that window still logs.
     */
    private void alert(Player p,String reason){long now=System.currentTimeMillis();Map<String,Long>m=alerts.computeIfAbsent(p.getUniqueId(),x->new HashMap<>());if(now-m.getOrDefault(reason,0L)<5000)return;m.put(reason,now);plugin.getLogger().warning("AntiCheat ["+reason+"]: "+p.getName());}
    /**
     * Returns the fallback when the player has no instance of the attribute.
     */
    private static double attribute(Player p,Attribute a,double fallback){var i=p.getAttribute(a);return i==null?fallback:i.getValue();}
    /**
     * Extra reach granted for latency: ping 100 gives 0.35 + 0.2 = 0.55 blocks, and ping 400 would
     * give 1.15 but is capped at 1.0; negative ping counts as zero.
     */
    private double tolerance(Player p){return Math.min(1.0,0.35+Math.max(0,p.getPing())*0.002);}
    // True if any of 27 sample points in the box can be reached from the eyes without hitting a block
    private boolean clearSight(Player p,BoundingBox b){Location eyes=p.getEyeLocation();Vector e=eyes.toVector(),c=b.getCenter();double[]xs={b.getMinX()+.05,c.getX(),b.getMaxX()-.05},ys={b.getMinY()+.05,c.getY(),b.getMaxY()-.05},zs={b.getMinZ()+.05,c.getZ(),b.getMaxZ()-.05};for(double x:xs)for(double y:ys)for(double z:zs){Vector d=new Vector(x,y,z).subtract(e);double len=d.length();if(len<.15||p.getWorld().rayTraceBlocks(eyes,d.normalize(),Math.max(0,len-.12),FluidCollisionMode.NEVER,true)==null)return true;}return false;}
    /**
     * Keeps only swing stamps from the last two seconds, so more than 60 means over 30 swings per
     * second on average; this check only alerts and never cancels.
     */
    @EventHandler(priority=EventPriority.MONITOR,ignoreCancelled=true)
    public void swing(PlayerAnimationEvent e){Player p=e.getPlayer();if(exempt(p)||!enabled("autoclicker")||e.getAnimationType()!=PlayerAnimationType.ARM_SWING)return;Combat c=combat.computeIfAbsent(p.getUniqueId(),x->new Combat());long now=System.nanoTime();c.swings.addLast(now);while(!c.swings.isEmpty()&&now-c.swings.peekFirst()>2_000_000_000L)c.swings.removeFirst();if(c.swings.size()>60)alert(p,"autoclicker: sustained swings");}
private final Map<UUID, Motion> motions = new HashMap<>();
    private final Map<UUID, Mining> mining = new HashMap<>();
    /**
     * Maps a player to the epoch millisecond until which knockback or teleport motion is
     * tolerated.
     */
    private final Map<UUID, Long> externalImpulse = new HashMap<>();
    /**
     * Per-player time of the last warn() log line, used for its own 5000 ms rate limit.
     */
    private final Map<UUID, Long> notices = new HashMap<>();

        /**
         * tick and at are the last sampled tick and location; budgetTick and distanceBudget sum
         * travel within one tick; the remaining counters are decaying violation levels.
         */
        private static final class Motion { long tick; Location at; long budgetTick = -1; double distanceBudget; int phaseVL; int horizontalVL; int verticalVL; int hoverTicks; int aimVL;
        Motion(long tick, Location location) { this.tick = tick; this.at = location.clone(); } }
    /**
     * Records the block being mined and the nanoTime when damaging began; matches compares world
     * and block coordinates.
     */
    private record Mining(World world, int x, int y, int z, long start) { boolean matches(Block b) { return world.equals(b.getWorld()) && x == b.getX() && y == b.getY() && z == b.getZ(); } }

    
    /**
     * Starting the counter after one tick and incrementing each tick keeps serverTick on the main
     * thread with the event handlers that read it.
     */
    public AntiCheat(RBCNPlugin plugin) { this.plugin = plugin; Bukkit.getScheduler().runTaskTimer(plugin, () -> serverTick++, 1L, 1L); }
/**
 * Exemption also applies when the whole anti-cheat is disabled, which makes every check return
 * early.
 */
private boolean exempt(Player p) {
        return !plugin.getConfig().getBoolean("anticheat.enabled", true) || p.hasPermission("rbcn.anticheat.bypass")
                || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR;
    }

    private void warn(Player p) {
        long now = System.currentTimeMillis(); UUID id = p.getUniqueId();
        if (now - notices.getOrDefault(id, 0L) > 5000) {
            plugin.getLogger().warning("AntiCheat: blocked suspicious action by " + p.getName());
            notices.put(id, now);
        }
    }

    /**
     * Any velocity applied to the player opens a 1200 ms window in which movement checks are
     * skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void velocity(PlayerVelocityEvent e) { externalImpulse.put(e.getPlayer().getUniqueId(), System.currentTimeMillis() + 1200L); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void entityInteract(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer(); if (exempt(p)) return;
        // Comparing squared distances avoids a square root: with range 3.0 and tolerance 0.55 the
        // limit is 3.55, compared as 12.6025.
        double max = attribute(p, Attribute.ENTITY_INTERACTION_RANGE, 3.0) + tolerance(p);
        if (enabled("entity-reach") && distanceToBox(p.getEyeLocation().toVector(), e.getRightClicked().getBoundingBox()) > max * max) {
            e.setCancelled(true); alert(p, "entity-reach");
        }
    }

    // Squared distance from a point to the nearest point of the box
    private static double distanceToBox(Vector p, BoundingBox b) {
        // Zero when the coordinate lies inside the box's span, otherwise the gap to the nearer
        // face; for x = 5 and a box from 0 to 3, max(-5, max(0, 2)) gives 2.
        double dx = Math.max(b.getMinX() - p.getX(), Math.max(0, p.getX() - b.getMaxX()));
        double dy = Math.max(b.getMinY() - p.getY(), Math.max(0, p.getY() - b.getMaxY()));
        double dz = Math.max(b.getMinZ() - p.getZ(), Math.max(0, p.getZ() - b.getMaxZ()));
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Rift teleports skip aim checks and reset movement tracking; plugin.effects may be null, in
     * which case no player is rift teleporting.
     */
    private boolean rift(Player p) { return plugin.effects != null && plugin.effects.isRiftTeleporting(p); }

    /**
     * Returns true when the target is in another world or beyond the allowed distance from the
     * eyes.
     */
    private boolean suspicious(Player p, Location target, double allowed) {
        Location eyes = p.getEyeLocation();
        if (!eyes.getWorld().equals(target.getWorld()) || eyes.distanceSquared(target) > allowed * allowed) return true;
        Vector v = target.toVector().subtract(eyes.toVector()); double len = v.length();
        // Targets closer than 0.05 blocks to the eyes are never suspicious.
        if (len < .05) return false;
        // The ray stops 0.35 short of the target so the target's own block is not counted as an
        // obstruction.
        RayTraceResult r = p.getWorld().rayTraceBlocks(eyes, v.normalize(), Math.max(0, len - .35), FluidCollisionMode.NEVER, true);
        // A hit only counts when the hit block's centre is more than 1.5 blocks (squared 2.25)
        // from the target, so blocks adjacent to it are tolerated.
        return r != null && r.getHitBlock() != null && r.getHitBlock().getLocation().add(.5, .5, .5).distanceSquared(target) > 2.25;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void damageStart(BlockDamageEvent e) { if (exempt(e.getPlayer())) return; Block b = e.getBlock(); mining.put(e.getPlayer().getUniqueId(), new Mining(b.getWorld(), b.getX(), b.getY(), b.getZ(), System.nanoTime())); }

    /**
     * Runs even for cancelled aborts, so a stale mining record never survives an aborted dig.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void damageAbort(BlockDamageAbortEvent e) { mining.remove(e.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void breakBlock(BlockBreakEvent e) {
        Player p = e.getPlayer(); if (exempt(p)) return;
        Block b = e.getBlock();
        if (enabled("block-reach") && blockTooFar(p, b)) { e.setCancelled(true);
            alert(p, "block-reach"); return; }
        Mining m = mining.get(p.getUniqueId());
        if (m != null && m.matches(b)) {
            // Elapsed mining time in milliseconds, from the nanoTime stored when damaging began.
            long actual = (System.nanoTime() - m.start()) / 1_000_000L;
            float speed = b.getBreakSpeed(p);
            // Only slower blocks are timed: speed is the share broken per tick, so 0.5 or more
            // finishes in at most two ticks and zero means unbreakable.
            if (enabled("fastbreak") && speed > 0 && speed < .5f) {
                // Expected ticks are ceil(1/speed) less two ticks of slack at 50 ms each, minus
                // ping capped at 250 ms; speed 0.1 with ping 100 gives (10 - 2) * 50 - 100 = 300
                // ms.
                double expected = Math.max(0, (Math.ceil(1.0 / speed) - 2) * 50 - Math.min(250, p.getPing()));
                if (actual < expected) alert(p, "fastbreak: mining duration");
            }
        }
        // Removed after every break, matched or not, so one damage start times at most one break.
        mining.remove(p.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void interact(PlayerInteractEvent e) {
        // Clicks that hit no block, such as air clicks, are not reach checked.
        Player p = e.getPlayer(); if (exempt(p) || e.getClickedBlock() == null) return;
        if (enabled("block-reach") && blockTooFar(p, e.getClickedBlock())) { e.setCancelled(true); alert(p, "block-reach"); }
    }
    /**
     * Same squared comparison against the block's full unit cube, with default range 4.5; at ping
     * 50 the limit is 4.5 + 0.45 = 4.95 blocks.
     */
    private boolean blockTooFar(Player p, Block b) {
        double max = attribute(p, Attribute.BLOCK_INTERACTION_RANGE, 4.5) + tolerance(p); return distanceToBox(p.getEyeLocation().toVector(), BoundingBox.of(b)) > max * max;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void place(BlockPlaceEvent e) { if (!exempt(e.getPlayer()) && enabled("block-reach") && blockTooFar(e.getPlayer(), e.getBlockAgainst())) { e.setCancelled(true); alert(e.getPlayer(), "block-place-reach"); } }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void attack(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || exempt(p)) return;
        // Plugin technique hits on the marked target and sweep-attack damage skip every attack
        // check.
        if (e.getEntity().getUniqueId().equals(techniqueHits.get(p.getUniqueId())) || e.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        BoundingBox b = e.getEntity().getBoundingBox();
        double max = attribute(p, Attribute.ENTITY_INTERACTION_RANGE, 3.0) + tolerance(p);
        // Ender dragon hits skip only the reach check; the later checks still apply.
        if (enabled("reach") && !(e.getEntity() instanceof EnderDragon) && distanceToBox(p.getEyeLocation().toVector(), b) > max * max) { e.setCancelled(true); alert(p, "reach"); return; }
        Combat cs = combat.computeIfAbsent(p.getUniqueId(), x -> new Combat());
        // The hit counter restarts whenever the server tick changes.
        if (cs.tick != serverTick) { cs.tick = serverTick; cs.hits = 0; }
        // A fourth and any later hit in the same tick is cancelled.
        if (++cs.hits > 3 && enabled("multihit")) { e.setCancelled(true); alert(p, "multihit"); return; }
        // Only entities narrower than 2 blocks are sight checked; the first blind hit passes, from
        // the second it is cancelled, and either way the aim check is skipped.
        if (enabled("walls") && e.getEntity().getWidth() < 2.0 && !clearSight(p, b)) { if (++cs.blockedSight >= 2) { e.setCancelled(true); alert(p, "attack-through-wall"); } return; }
        // Each hit with clear sight lowers the blind-hit counter by one, never below zero.
        cs.blockedSight = Math.max(0, cs.blockedSight - 1);
        Motion m = motions.get(p.getUniqueId());
        if (enabled("aim") && m != null && !rift(p)) {
            double aimed = distanceToBox(p.getEyeLocation().toVector(), b);
            // Only targets more than one block away (squared distance above 1) are aim checked.
            if (aimed > 1) {
                Vector desired = b.getCenter().subtract(p.getEyeLocation().toVector()).normalize();
                double alignment = p.getEyeLocation().getDirection().dot(desired);
                // A look direction whose dot product with the direction to the box centre is below
                // -0.15 adds 3, capped at 12, otherwise 2 is removed; two such hits in a row reach
                // 6 and cancel.
                m.aimVL = alignment < -0.15 ? Math.min(12, m.aimVL + 3) : Math.max(0, m.aimVL - 2);
                if (m.aimVL >= 6) { e.setCancelled(true); alert(p, "aim"); return; }
            }
        }
    }

    /**
     * Any damage to a player also opens the 1200 ms movement grace window.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void impulse(EntityDamageEvent e) { if (e.getEntity() instanceof Player p) externalImpulse.put(p.getUniqueId(), System.currentTimeMillis() + 1200L); }
    /**
     * Teleports drop motion and mining state and grant the grace window, so the jump is not
     * measured as travel.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void teleport(PlayerTeleportEvent e) { motions.remove(e.getPlayer().getUniqueId()); mining.remove(e.getPlayer().getUniqueId()); externalImpulse.put(e.getPlayer().getUniqueId(), System.currentTimeMillis() + 1200L); }
    /**
     * Respawning drops motion state so the next move starts a fresh sample.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void respawn(PlayerRespawnEvent e) { motions.remove(e.getPlayer().getUniqueId()); }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void movement(PlayerMoveEvent e) {
        Player p = e.getPlayer(); Location to = e.getTo(), from = e.getFrom();
        if (!enabled("movement") || e instanceof PlayerTeleportEvent || to == null || exempt(p) || !from.getWorld().equals(to.getWorld())) return;
        UUID id = p.getUniqueId(); long now = serverTick;
        Motion m = motions.get(id);
        // Starts a fresh sample when none exists, more than 12 ticks have passed, the counter went
        // backwards, or a rift teleport is running.
        if (m == null || now - m.tick > 12 || now < m.tick || rift(p)) { motions.put(id, new Motion(now, to)); return; }
        // Gliding, vehicles, swimming, climbing, riptide, water and the impulse window skip the
        // same-tick travel and phase checks.
        boolean trustedState = p.isGliding() || p.isInsideVehicle() || p.isSwimming() || p.isClimbing() || p.isRiptiding() || p.isInWater() || externalImpulse.getOrDefault(id, 0L) > System.currentTimeMillis();
        if (!trustedState) {
            // Horizontal distance accumulated within the current server tick
            if (m.budgetTick != now) { m.budgetTick = now; m.distanceBudget = 0; }
            m.distanceBudget += Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
            // Flying at fly speed 0.1 gives max(1.0, 1.10) = 1.1; walking with multiplier 1 and
            // movement attribute 0.1 gives max(0.7, 0.7) = 0.7.
            double speedLimit = p.getAllowFlight() && p.isFlying() ? Math.max(1.0, 1.10 * p.getFlySpeed() / .1) : Math.max(.7 * plugin.movement.selectedMultiplier(p), attribute(p, Attribute.MOVEMENT_SPEED, .1) * 7.0);
            // With a 0.7 limit an alert needs more than 0.7 * 4 + 2 = 4.8 blocks of horizontal
            // travel inside one tick; this only alerts.
            if (enabled("timer") && m.distanceBudget > speedLimit * 4.0 + 2.0) alert(p, "timer: excessive same-tick travel");
            // Counts moves from outside into an occluding block, alerting on the third while each
            // other move lowers the count by one.
            if (enabled("phase") && !insideFullCube(p, from) && insideFullCube(p, to)) {
                m.phaseVL++;
                if (m.phaseVL >= 3) alert(p, "phase: solid-block entry");
            } else m.phaseVL = Math.max(0, m.phaseVL - 1);
        }
        // Further moves in an already sampled tick only feed the budget and phase checks above.
        if (now == m.tick) return;
        // Gaps of more than five ticks restart sampling instead of averaging speed over a long
        // interval.
        long dt = Math.max(1, now - m.tick); if (dt > 5) { motions.put(id, new Motion(now, to)); return; }
        double horizontal = Math.hypot(to.getX() - m.at.getX(), to.getZ() - m.at.getZ()) / dt;
        double vertical = (to.getY() - m.at.getY()) / dt;
        m.at = to.clone(); m.tick = now;

        boolean flight = p.getAllowFlight() && p.isFlying();
        // These states and the impulse window below clear all movement counters, so earlier
        // violations do not carry over.
        if (p.isGliding() || p.isInsideVehicle() || p.isSwimming() || p.isClimbing() || p.isRiptiding() || p.isInWater()) { m.horizontalVL = 0; m.verticalVL = 0; m.hoverTicks = 0; return; }
        if (externalImpulse.getOrDefault(id,0L) > System.currentTimeMillis()) { m.horizontalVL = 0; m.verticalVL = 0; m.hoverTicks = 0; return; }

        boolean speedPotion = p.hasPotionEffect(PotionEffectType.SPEED);
        // Sprinting with multiplier 1 and walk speed 0.2 gives 0.55 blocks per tick; a speed
        // potion adds 0.35 for 0.9.
        double horizontalLimit = flight ? Math.max(.95, 1.05 * p.getFlySpeed() / .1)
                : (p.isSprinting() ? .55 : .43) * Math.max(plugin.movement.selectedMultiplier(p), p.getWalkSpeed() / .2f) + (speedPotion ? .35 : 0);
        if (!flight) {
            var speedAttribute = p.getAttribute(Attribute.MOVEMENT_SPEED);
            if (speedAttribute != null) horizontalLimit = Math.max(horizontalLimit, speedAttribute.getValue() * 5.5);
            // Standing over a block whose material name contains ICE doubles the ground limit.
            if (p.getLocation().subtract(0,1,0).getBlock().getType().name().contains("ICE")) horizontalLimit *= 2.0;
        }
        boolean tooFast = horizontal > horizontalLimit;
        boolean legitimateUpward = flight || p.hasPotionEffect(PotionEffectType.LEVITATION) || p.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        // True when airborne and the block 1.3 below the feet is passable; with near-zero vertical
        // and slow horizontal motion, each tick adds to hoverTicks.
        boolean blocked = !p.isOnGround() && p.getLocation().subtract(0,1.3,0).getBlock().isPassable();
        // Hovering adds dt per sample up to 30 and other samples remove twice dt, so 12 steady
        // hovering ticks trigger a rollback.
        if (!legitimateUpward && blocked && Math.abs(vertical) < .018 && horizontal < .6) m.hoverTicks = Math.min(30, m.hoverTicks + (int) dt);
        else m.hoverTicks = Math.max(0, m.hoverTicks - 2 * (int) dt);
        // Rises faster than 0.48 blocks per tick while airborne, without flight permission, with
        // zero fall distance and without levitation, jump boost or slow falling count as illegal.
        boolean illegalUpward = !flight && !p.getAllowFlight() && !p.isOnGround() && p.getFallDistance() == 0
                && vertical > .48 && !p.hasPotionEffect(PotionEffectType.LEVITATION) && !p.hasPotionEffect(PotionEffectType.JUMP_BOOST) && !p.hasPotionEffect(PotionEffectType.SLOW_FALLING);

        // Adds 2 per violating sample and removes 1 otherwise, capped at 20, so two too-fast
        // samples in a row reach 4 and roll back.
        m.horizontalVL = tooFast ? Math.min(20, m.horizontalVL + 2) : Math.max(0, m.horizontalVL - 1);
        m.verticalVL = illegalUpward ? Math.min(20, m.verticalVL + 2) : Math.max(0, m.verticalVL - 1);
        if (m.horizontalVL >= 4 || m.verticalVL >= 6 || m.hoverTicks >= 12) {
            // Moving the player back to the previous position and re-basing the sample there keeps
            // the next delta from measuring the rolled-back move.
            e.setTo(from); m.at = from.clone(); m.horizontalVL = 0; m.verticalVL = 0; m.hoverTicks = 0;
            alert(p, "movement");
        }
    }

    // Whether the player's box, moved to the given location, overlaps an occluding block in a loaded chunk
    private boolean insideFullCube(Player p, Location location) {
        // Shifts the current box by the offset to the given location and shrinks it by 0.08 on
        // every side, so touching a wall does not count as inside.
        BoundingBox box = p.getBoundingBox().clone().shift(location.getX()-p.getLocation().getX(), location.getY()-p.getLocation().getY(), location.getZ()-p.getLocation().getZ()).expand(-.08);
        World w=location.getWorld();
        for(int x=(int)Math.floor(box.getMinX());x<=Math.floor(box.getMaxX());x++) for(int z=(int)Math.floor(box.getMinZ());z<=Math.floor(box.getMaxZ());z++) {
            // Columns in unloaded chunks are skipped and so never count as solid.
            if(!w.isChunkLoaded(x>>4,z>>4))continue;
            // Layers are clamped to the world's height range before blocks are read.
            for(int y=Math.max(w.getMinHeight(),(int)Math.floor(box.getMinY()));y<=Math.min(w.getMaxHeight()-1,Math.floor(box.getMaxY()));y++){Block b=w.getBlockAt(x,y,z);if(b.getType().isOccluding()&&box.overlaps(BoundingBox.of(b)))return true;}
        }
        return false;
    }

    /**
     * Drops every per-player entry on quit so the maps do not grow with past players.
     */
    @EventHandler public void quit(PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId();motions.remove(id);mining.remove(id);externalImpulse.remove(id);notices.remove(id);combat.remove(id);alerts.remove(id);techniqueHits.remove(id);}
}
