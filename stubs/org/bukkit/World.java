// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * An in-memory world: plain terrain by environment (stone below y=64 in the overworld, netherrack
 * floor 0-31 and roof 120-127 in the nether, an end-stone island below y=60 within 60 blocks of
 * 0,0 in the end) with changed blocks kept in a map, its entities, and counters of the particles,
 * sounds and lightning drawn.
 */
public final class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final UUID uid;
    private final Map<Long, Material> changed = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<String, Integer> effects = new TreeMap<>();
    private final WorldBorder border = new WorldBorder();

    public World(String name, Environment environment) {
        this.name = name; this.environment = environment;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Environment getEnvironment() { return environment; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    public boolean getPVP() { return true; }
    public WorldBorder getWorldBorder() { return border; }
    public boolean isChunkLoaded(int x, int z) { return true; }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    public Location getSpawnLocation() { return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5); }

    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    /** The terrain block, or the block set there later. */
    public Material typeAt(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        Material set = changed.get(key(x, y, z));
        if (set != null) return set;
        return switch (environment) {
            case NORMAL -> y < 64 ? Material.STONE : Material.AIR;
            case NETHER -> y <= 31 || (y >= 120 && y <= 127) ? Material.NETHERRACK : Material.AIR;
            case THE_END -> y < 60 && (long) x * x + (long) z * z <= 3600 ? Material.END_STONE : Material.AIR;
        };
    }
    public void setTypeAt(int x, int y, int z, Material type) { if (y >= getMinHeight() && y < getMaxHeight()) changed.put(key(x, y, z), type); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    /** The y of the highest block that is not air, or the minimum height in an empty column. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) if (typeAt(x, y, z) != Material.AIR) return y;
        return getMinHeight();
    }

    // Entities
    public void addEntity(Entity entity) { entities.put(entity.getUniqueId(), entity); }
    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }
    public Collection<Entity> getEntities() { return new ArrayList<>(entities.values()); }
    public List<Player> getPlayers() { return entities.values().stream().filter(Player.class::isInstance).map(Player.class::cast).toList(); }
    /** Entities whose bounding box overlaps the box of half-sizes x, y, z around the location. */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        BoundingBox area = new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z, location.getX() + x, location.getY() + y, location.getZ() + z);
        return entities.values().stream().filter(e -> e.getBoundingBox().overlaps(area)).toList();
    }
    /** Creates the entity of that class, lets the consumer set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity = type.cast(EntityType.of(type).create(location.clone()));
        if (setup != null) setup.accept(entity);
        addEntity(entity);
        return entity;
    }
    public Entity spawnEntity(Location location, EntityType type) { Entity entity = type.create(location.clone()); addEntity(entity); return entity; }
    public Item dropItemNaturally(Location location, ItemStack stack) {
        Item item = spawn(location, Item.class, i -> i.setItemStack(stack.clone()));
        Bukkit.getServer().recordDrop(stack);
        return item;
    }

    /**
     * Breaks the blocks within the power's radius when asked, and hurts living entities within
     * twice the power as vanilla does with full exposure.
     */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks) {
        explode(at, power, breakBlocks ? blocksAround(at, power) : List.of(), null);
        return true;
    }
    /** Breaks the given blocks and hurts the living entities within twice the power, credited to the source when there is one. */
    public void explode(Location at, float power, List<Block> blocks, Entity source) {
        count("particle EXPLOSION", 1);
        for (Block block : blocks) block.setType(Material.AIR);
        for (Entity entity : getEntities()) {
            if (!(entity instanceof LivingEntity living) || living.isDead() || entity.getWorld() != at.getWorld()) continue;
            double impact = 1 - entity.getLocation().distance(at) / (2 * power);
            if (impact > 0) living.damage((impact * impact + impact) / 2 * 7 * 2 * power + 1, source, source == null ? EntityDamageEvent.DamageCause.BLOCK_EXPLOSION : EntityDamageEvent.DamageCause.ENTITY_EXPLOSION);
        }
    }
    /** The non-air blocks other than bedrock within the radius, as an explosion takes them. */
    public List<Block> blocksAround(Location at, double radius) {
        List<Block> list = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            if (x * x + y * y + z * z > radius * radius) continue;
            Block block = getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
            if (block.getType() != Material.AIR && block.getType() != Material.BEDROCK) list.add(block);
        }
        return list;
    }

    // Ray traces step along the ray; a found block or box is then hit exactly at its surface.
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector from = start.toVector(), dir = direction.clone().normalize();
        Block last = null;
        for (double d = 0; d <= maxDistance + 0.05; d += 0.05) {
            Vector point = from.clone().add(dir.clone().multiply(Math.min(d, maxDistance)));
            Block block = getBlockAt((int) Math.floor(point.getX()), (int) Math.floor(point.getY()), (int) Math.floor(point.getZ()));
            if (block.equals(last)) continue;
            last = block;
            Material type = block.getType();
            boolean hits = type.isLiquid() ? fluids != FluidCollisionMode.NEVER : type != Material.AIR && !(ignorePassable && block.isPassable());
            if (!hits) continue;
            RayTraceResult hit = BoundingBox.of(block).rayTrace(from, dir, maxDistance);
            if (hit != null) return new RayTraceResult(hit.getHitPosition(), block, null);
        }
        return null;
    }
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        Vector from = start.toVector(), dir = direction.clone().normalize();
        RayTraceResult best = null; double bestDistance = Double.MAX_VALUE;
        for (Entity entity : getEntities()) {
            if (filter != null && !filter.test(entity)) continue;
            RayTraceResult hit = entity.getBoundingBox().expand(raySize).rayTrace(from, dir, maxDistance);
            if (hit == null) continue;
            double distance = hit.getHitPosition().distance(from);
            if (distance < bestDistance) { bestDistance = distance; best = new RayTraceResult(hit.getHitPosition(), null, entity); }
        }
        return best;
    }

    // Drawing: counted, not drawn.
    public void count(String kind, int amount) { effects.merge(kind, Math.max(1, amount), Integer::sum); }
    /** The counters since the last call, then cleared. */
    public Map<String, Integer> takeEffects() { Map<String, Integer> copy = new TreeMap<>(effects); effects.clear(); return copy; }
    public void spawnParticle(Particle particle, Location location, int count) { count("particle " + particle, count); }
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) { count("particle " + particle, count); }
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz) { count("particle " + particle, count); }
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) { count("particle " + particle, count); }
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data) { count("particle " + particle, count); }
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra, T data) { count("particle " + particle, count); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { count("sound " + sound, 1); }
    public void strikeLightningEffect(Location location) { count("lightning", 1); }
    @Override public String toString() { return name; }
}
