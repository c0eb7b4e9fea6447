// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Any entity: where it is, its box by kind, motion, fire and freeze, name and persistent data. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    protected UUID uuid = UUID.randomUUID();
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks, freezeTicks, portalCooldown;
    private float fallDistance;
    private String customName;
    private boolean customNameVisible, persistent = true;
    protected boolean removed;

    public Entity(EntityType type, Location location) { this.type = type; this.location = location; }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Without a custom name this gives the constant's name, such as ZOMBIE. On a server, getName
     * gives the kind's display name instead.
     */
    public String getName() { return customName != null ? customName : type.name(); }
    public double getWidth() { return type.width; }
    public double getHeight() { return type.height; }
    public BoundingBox getBoundingBox() { double half = getWidth() / 2; return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half, location.getX() + half, location.getY() + getHeight(), location.getZ() + half); }
    /** Moves the entity, into another world's entity list when the world changes. */
    public void setLocation(Location to) {
        if (to.getWorld() != location.getWorld()) { location.getWorld().removeEntity(this); to.getWorld().addEntity(this); }
        location = to.clone();
    }
    /**
     * This always succeeds and fires no teleport event. On a server, a player's teleport fires
     * PlayerTeleportEvent and can be cancelled.
     */
    public boolean teleport(Location to) { setLocation(to); return true; }
    public boolean isOnGround() { return getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).getType().isSolid(); }
    public boolean isInsideVehicle() { return false; }
    public boolean isInWater() { return location.getBlock().getType() == org.bukkit.Material.WATER; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public int getFreezeTicks() { return freezeTicks; }
    /**
     * Negative values are clamped to 0 here, whereas Bukkit rejects them with an
     * IllegalArgumentException.
     */
    public void setFreezeTicks(int ticks) { freezeTicks = Math.max(0, ticks); }
    public int getMaxFreezeTicks() { return 140; }
    public int getPortalCooldown() { return portalCooldown; }
    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float distance) { fallDistance = distance; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed && !isDead(); }
    public void remove() { removed = true; getWorld().removeEntity(this); }
    /** One server tick: fire and portal cooldowns run down. */
    public void tick() { if (fireTicks > 0) fireTicks--; if (portalCooldown > 0) portalCooldown--; }
}
