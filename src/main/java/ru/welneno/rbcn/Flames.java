/*
 * Runs the lifecycle of the 23 unique flames. Each id moves from absent to reserved, then to a
 * living Blaze boss, then to a dropped essence item, and finally to absorbed by one player. The
 * states and tokens maps are the shared record of this lifecycle. load and write copy them to and
 * from plugin.state. chunk and spawn create bosses, death turns a boss into essence, and valid
 * checks items against the current token. absorb starts a timed channel that tick advances by one
 * second per call. Every third tick call, tick also refreshes boss bars and fires fireballs at
 * players.
 */
package ru.welneno.rbcn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LargeFireball;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class Flames {
    private final RBCNPlugin plugin;
    /**
     * Status for each flame id 1..23: "reserved", "boss:<entity uuid>", "essence" or
     * "absorbed:<player uuid>". An id with no entry has never spawned, and chunk and spawn treat
     * it as free.
     */
    private final Map<Integer, String> states = new HashMap<>();
    /**
     * Current token of each flame whose status is "essence". Only the item carrying this token
     * counts as valid.
     */
    private final Map<Integer, String> tokens = new HashMap<>();
    private final Map<UUID, BossBar> bars = new HashMap<>();
    private final Map<UUID, Absorption> absorbing = new HashMap<>();
    /**
     * New non-overworld chunks counted since the last natural spawn.
     */
    private long chunks;
    private int tick;

    public Flames(RBCNPlugin plugin) { this.plugin = plugin; }

    public void load() {
        chunks = plugin.state.getLong("flames.new-chunks");
        // Loads every id in the fixed 1..23 range. Ids missing from the config stay absent and so
        // stay free.
        for (int i = 1; i <= 23; i++) {
            String status = plugin.state.getString("flames.entries." + i + ".state");
            if (status != null) states.put(i, status);
            String token = plugin.state.getString("flames.entries." + i + ".token");
            if (token != null) tokens.put(i, token);
        }
    }

    public void write() {
        plugin.state.set("flames.new-chunks", chunks);
        // Clears the whole entries section first, so ids removed from states also disappear from
        // the config. For ids without a token, tokens.get gives null, and setting null leaves no
        // token key.
        plugin.state.set("flames.entries", null);
        states.forEach((id, status) -> {
            plugin.state.set("flames.entries." + id + ".state", status);
            plugin.state.set("flames.entries." + id + ".token", tokens.get(id));
        });
    }

    public int bossId(Entity entity) {
        Integer value = entity.getPersistentDataContainer().get(plugin.items.key("flame-boss"), PersistentDataType.INTEGER);
        return value == null ? 0 : value;
    }

    public void chunk(Chunk chunk, boolean newlyGenerated) {
        // Only newly generated Nether or End chunks count; overworld chunks and chunks loaded
        // again never move the counter.
        if (!newlyGenerated || chunk.getWorld().getEnvironment() == World.Environment.NORMAL) return;
        chunks++;
        // With the default of 50,000, the spawn attempt happens on the 50,000th counted chunk. The
        // counter is not reset on failure, so each later chunk tries again.
        if (chunks < Math.max(1, plugin.getConfig().getLong("flames.new-chunks-per-spawn", 50_000)))
            return;
        List<Integer> free = new ArrayList<>();
        for (int i = 1; i <= 23; i++) if (!states.containsKey(i)) free.add(i);
        if (free.isEmpty()) return;
        // Centre block of the chunk, for example chunk x 3 gives block 3*16+8 = 56.
        int x = (chunk.getX() << 4) + 8, z = (chunk.getZ() << 4) + 8;
        World world = chunk.getWorld();
        int y = world.getHighestBlockYAt(x, z) + 1;
        if (world.getEnvironment() == World.Environment.NETHER) {
            // Search downward for a two-block space with solid footing below.
            y = -1;
            // In the Nether the highest block is the ceiling. The scan from 110 down to 30
            // therefore looks for two passable blocks above a solid one. If none is found, y stays
            // -1 and the height check below rejects the spot.
            for (int candidate = 110; candidate >= 30; candidate--) {
                if (world.getBlockAt(x, candidate, z).isPassable()
                        && world.getBlockAt(x, candidate + 1, z).isPassable()
                        && world.getBlockAt(x, candidate - 1, z).getType().isSolid()) {
                    y = candidate;
                    break;
                }
            }
        }
        if (y <= world.getMinHeight() + 2 || y >= world.getMaxHeight() - 3) return;
        Collections.shuffle(free);
        // The counter resets only once a valid spot and a free id are both found.
        chunks = 0;
        int flame = free.getFirst();
        spawn(flame, new Location(world, x + 0.5, y, z + 0.5));
    }

    public boolean spawn(int flame, Location location) {
        if (flame < 1 || flame > 23 || states.containsKey(flame)) return false;
        // Marks the id as taken and saves it before the entity exists. A repeated call for the
        // same id then returns false, and a later spawn does not pick the id as free.
        states.put(flame, "reserved");
        plugin.flushState();
        try {
            Blaze blaze = location.getWorld().spawn(location, Blaze.class, boss -> {
                boss.setCustomName("§6" + Rules.FLAMES[flame - 1]);
                boss.setCustomNameVisible(true);
                boss.setPersistent(true);
                boss.setRemoveWhenFarAway(false);
                boss.getPersistentDataContainer().set(plugin.items.key("flame-boss"), PersistentDataType.INTEGER, flame);
                // Health falls in three bands: ids 1..5 go from 1800 to 1160, ids 6..12 from 1000
                // to 670, and ids 13..23 from 620 to 420. Attack damage below follows the same
                // bands: 80..48, 45..27 and 21..11.
                boss.getAttribute(Attribute.MAX_HEALTH).setBaseValue(flame <= 5 ? 1800 - (flame - 1) * 160
                        : flame <= 12 ? 1000 - (flame - 6) * 55 : 400 + (24 - flame) * 20);
                boss.setHealth(boss.getAttribute(Attribute.MAX_HEALTH).getValue());
                boss.getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(flame <= 5 ? 80 - (flame - 1) * 8
                        : flame <= 12 ? 45 - (flame - 6) * 3 : 10 + (24 - flame));
            });
            states.put(flame, "boss:" + blaze.getUniqueId());
            plugin.flushState();
            Lang.broadcast("§6В " + location.getWorld().getName() + " пробудилось " + Rules.FLAMES[flame - 1] + "!");
            return true;
        } catch (RuntimeException exception) {
            // Release the reservation so a failed spawn does not permanently remove this flame.
            states.remove(flame);
            plugin.flushState();
            throw exception;
        }
    }

    public void death(EntityDeathEvent event) {
        int flame = bossId(event.getEntity());
        if (flame < 1) return;
        String expected = "boss:" + event.getEntity().getUniqueId();
        if (!expected.equals(states.get(flame))) {
            // A tagged entity that is not the registered boss drops nothing.
            event.getDrops().clear();
            return;
        }
        // A fresh random token goes both into the state and onto the dropped item. Any earlier
        // copy of this flame's item therefore stops being valid.
        String token = UUID.randomUUID().toString();
        states.put(flame, "essence");
        tokens.put(flame, token);
        plugin.flushState();
        event.getDrops().clear();
        event.getDrops().add(plugin.items.weapon(flame));
        event.getDrops().add(plugin.items.flame(flame, token));
        event.setDroppedExp(5_000);
        BossBar bar = bars.remove(event.getEntity().getUniqueId());
        if (bar != null) bar.removeAll();
    }

    public boolean valid(ItemStack stack) {
        int id = plugin.items.id(stack);
        // The item must be a flame item, its id must be in "essence" status, and its token must
        // equal the stored one. An id with no state and no token fails on the status check.
        return plugin.items.is(stack, "flame") && "essence".equals(states.get(id))
                && Objects.equals(tokens.get(id), plugin.items.tag(stack, "token"));
    }

    public boolean holding(Player player) {
        return valid(player.getInventory().getItemInMainHand()) || valid(player.getInventory().getItemInOffHand());
    }

    public void absorb(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        PlayerData data = plugin.data(player);
        if (!valid(item) || data.spirit || data.dead) {
            Lang.send(player, "§cНужна действующая огненная сущность в основной руке.");
            return;
        }
        // A player who already holds a flame needs burningTechnique to absorb another.
        if (!data.flames.isEmpty() && !data.burningTechnique) {
            Lang.send(player, "§cДля поглощения второго Небесного пламени нужна Техника Сжигания (焚诀).");
            return;
        }
        if (!player.isSneaking()) { Lang.send(player, "§eУдерживайте Shift и не двигайтесь при поглощении."); return; }
        if (absorbing.containsKey(player.getUniqueId())) { Lang.send(player, "§eПоглощение уже выполняется."); return; }
        int id = plugin.items.id(item);
        // Seconds grow as the id gets smaller: id 23 takes 600+180 = 780 s and id 1 takes
        // 600+23*180 = 4740 s, both times the config multiplier. The result is never below 1 s.
        double seconds = Math.max(1.0, (600 + (24 - id) * 180) * plugin.getConfig().getDouble("flames.absorption-time-multiplier", 1.0));
        absorbing.put(player.getUniqueId(), new Absorption(id, plugin.items.tag(item, "token"), player.getLocation().clone(), seconds));
        Lang.send(player, "§6Поглощение началось: " + Rules.time(seconds) + ". Огонь будет наносить урон; возможна смерть.");
    }

    public void cancel(Player player) {
        if (absorbing.remove(player.getUniqueId()) != null) Lang.send(player, "§cПоглощение пламени прервано.");
    }

    public void tick() {
        tick++;
        // Iterates over a copy of the keys, because cancel and completion remove entries during
        // the loop.
        for (UUID id : new ArrayList<>(absorbing.keySet())) {
            Player player = Bukkit.getPlayer(id);
            Absorption value = absorbing.get(id);
            if (player == null) { absorbing.remove(id); continue; }
            ItemStack hand = player.getInventory().getItemInMainHand();
            // Any change cancels the channel: death, spirit form, releasing sneak, changing world,
            // moving more than 0.05 blocks (0.0025 squared), or an item that is no longer valid or
            // holds a different token.
            if (player.isDead() || plugin.data(player).spirit || !player.isSneaking()
                    || !player.getWorld().equals(value.origin.getWorld()) || player.getLocation().distanceSquared(value.origin) > 0.0025
                    || !valid(hand) || !Objects.equals(plugin.items.tag(hand, "token"), value.token)) {
                cancel(player);
                continue;
            }
            // Each tick call adds one unit, compared against duration in seconds.
            value.elapsed++;
            if (Math.random() < plugin.getConfig().getDouble("flames.absorption-damage-chance-per-second", 0.02))
                player.damage(Math.max(2, player.getAttribute(Attribute.MAX_HEALTH).getValue() * 0.03));
            player.spawnParticle(Particle.SOUL_FIRE_FLAME, player.getLocation().add(0, 1, 0), 15, 0.5, 0.8, 0.5, 0.01);
            if (value.elapsed >= value.duration && !player.isDead()) {
                absorbing.remove(id);
                // Marks the flame as owned by this player's uuid and drops its token, so no item
                // for this id passes valid again.
                states.put(value.id, "absorbed:" + id);
                tokens.remove(value.id);
                plugin.data(player).flames.add(value.id);
                Items.consumeHand(player);
                // Player data and the flame state are both saved before cultivation.apply
                // recalculates the player's stats from the new flame count.
                plugin.save(player);
                plugin.flushState();
                player.saveData();
                plugin.cultivation.apply(player);
                Lang.send(player, "§6Пламя поглощено навсегда: +10 HP, +2 урона, +2 брони, огнестойкость и регенерация Доу Ци.");
            }
        }
        // Boss bars and boss attacks run only on every third tick call.
        if (tick % 3 != 0) return;
        Set<UUID> alive = new HashSet<>();
        for (String status : states.values()) {
            if (!status.startsWith("boss:")) continue;
            // Skips statuses whose uuid does not resolve to a living Blaze. Its bar then falls
            // outside alive and is removed below.
            if (!(Bukkit.getEntity(UUID.fromString(status.substring(5))) instanceof Blaze blaze) || blaze.isDead()) continue;
            alive.add(blaze.getUniqueId());
            BossBar bar = bars.computeIfAbsent(blaze.getUniqueId(), unused -> Bukkit.createBossBar(blaze.getCustomName(), BarColor.RED, BarStyle.SEGMENTED_20));
            bar.setProgress(Math.clamp(blaze.getHealth() / blaze.getAttribute(Attribute.MAX_HEALTH).getValue(), 0, 1));
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Players within 64 blocks in the same world see the bar, unless they are in
                // spirit form; all other players are taken off it.
                boolean nearby = player.getWorld().equals(blaze.getWorld()) && player.getLocation().distanceSquared(blaze.getLocation()) < 64 * 64;
                if (nearby && !plugin.data(player).spirit) bar.addPlayer(player); else bar.removePlayer(player);
            }
            // Aims at the nearest survival, non-spirit player within 40 blocks of this boss.
            // Creative and adventure players are never targeted.
            Player target = blaze.getWorld().getPlayers().stream()
                    .filter(player -> !plugin.data(player).spirit && player.getGameMode() == GameMode.SURVIVAL
                            && player.getLocation().distanceSquared(blaze.getLocation()) < 40 * 40)
                    .min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(blaze.getLocation()))).orElse(null);
            if (target != null) {
                Vector vector = target.getEyeLocation().toVector().subtract(blaze.getEyeLocation().toVector());
                // A zero vector is skipped because it cannot be normalized.
                if (vector.lengthSquared() > 0.0) {
                    LargeFireball shot = blaze.launchProjectile(LargeFireball.class, vector.normalize());
                    shot.setYield(2.0f);
                    shot.setIsIncendiary(false);
                    // Marks the fireball as a boss projectile so it can be recognised on impact.
                    shot.getPersistentDataContainer().set(plugin.items.key("boss-projectile"), PersistentDataType.BYTE, (byte) 1);
                }
            }
        }
        // Removes and hides bars for any boss not confirmed alive in this pass.
        bars.entrySet().removeIf(entry -> {
            if (alive.contains(entry.getKey())) return false;
            entry.getValue().removeAll();
            return true;
        });
    }

    public void close() {
        bars.values().forEach(BossBar::removeAll);
        bars.clear();
        absorbing.clear();
    }

    /**
     * Ids with no state report a fixed placeholder text.
     */
    public String state(int id) { return states.getOrDefault(id, "ещё не появлялось"); }

    private static final class Absorption {
        final int id; final String token; final Location origin; final double duration; int elapsed;
        Absorption(int id, String token, Location origin, double duration) { this.id = id; this.token = token; this.origin = origin; this.duration = duration; }
    }
}
