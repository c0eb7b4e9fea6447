// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

/**
 * A connected player of the stand-in. Messages print as "[NAME] text" without colour codes; the
 * last action bar, flight, speeds, health scale, scoreboard and open menu are kept for the
 * console's status line. The UUID is the offline-mode one of the name, so it survives restarts.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Server server;
    private final PlayerInventory inventory;
    private final Inventory enderChest = new Inventory(null, 27, "Ender Chest");
    private final Inventory crafting = new Inventory(null, 5, "Crafting");
    private final Spigot spigot = new Spigot();
    private Inventory open;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op, online, allowFlight, flying, sneaking, sprinting, healthScaled;
    private float flySpeed = 0.1f, walkSpeed = 0.2f, exhaustion;
    private double healthScale = 20;
    private Scoreboard scoreboard;
    private String actionBar = "";

    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location);
        this.server = server; this.name = name;
        this.uuid = offlineId(name);
        this.inventory = new PlayerInventory(null);
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** The offline-mode UUID of a name. */
    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    @Override public String getName() { return name; }
    public String getDisplayName() { return name; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + Server.plain(message)); }
    @Override public boolean hasPermission(String permission) { return op || server.permissionDefault(permission, false); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /**
     * Always 0 in this stub; on a real server it gives the player's estimated round-trip latency
     * in milliseconds.
     */
    public int getPing() { return 0; }
    /** The stand-in keeps players in memory only; nothing to write. */
    public void saveData() {}
    public Spigot spigot() { return spigot; }
    public String getActionBar() { return actionBar; }
    /** Particles shown to this player alone are counted with the world's. */
    public void spawnParticle(org.bukkit.Particle particle, Location location, int count, double dx, double dy, double dz) { getWorld().count("particle " + particle, count); }
    public void spawnParticle(org.bukkit.Particle particle, Location location, int count, double dx, double dy, double dz, double extra) { getWorld().count("particle " + particle, count); }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public InventoryView getOpenInventory() { return new InventoryView(open == null ? crafting : open, inventory, this); }
    public InventoryView openInventory(Inventory inventory) { open = inventory; return getOpenInventory(); }
    public void closeInventory() { open = null; }
    /** The open menu, or null when the player looks at their own inventory. */
    public Inventory getOpenMenu() { return open; }

    public GameMode getGameMode() { return gameMode; }
    /** As on a server, creative and spectator allow flight (spectators always fly) and the others take it away. */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR;
    }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) { if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false"); flying = value; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float value) { if (value < -1 || value > 1) throw new IllegalArgumentException(value + " is too high"); flySpeed = value; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float value) { if (value < -1 || value > 1) throw new IllegalArgumentException(value + " is too high"); walkSpeed = value; }
    public boolean isHealthScaled() { return healthScaled; }
    public void setHealthScaled(boolean scaled) { healthScaled = scaled; }
    public double getHealthScale() { return healthScale; }
    public void setHealthScale(double scale) { if (scale <= 0) throw new IllegalArgumentException("Must be greater than 0"); healthScale = scale; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float value) { exhaustion = value; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }
    @Override public boolean isOnGround() { return !flying && super.isOnGround(); }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (isDead()) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        setLocation(event.getTo());
        return true;
    }
    @Override public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    /** The first block along the view that is not air or fluid. */
    public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult hit = getWorld().rayTraceBlocks(getEyeLocation(), getLocation().getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
        return hit == null ? null : hit.getHitBlock();
    }

    /** Fires PlayerDeathEvent with the inventory as drops, drops and clears them unless kept, then respawns the player at once. */
    @Override protected void die() {
        dead = true;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : inventory.getContents()) if (stack != null) drops.add(stack.clone());
        // The dropped experience is always 0 and the message is always the name plus " died"; a
        // real server computes the experience and builds a death message from the cause of death.
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, name + " died");
        Bukkit.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) { inventory.clear(); for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop); }
        if (event.getDeathMessage() != null) for (Player player : server.getOnlinePlayers()) player.sendMessage(event.getDeathMessage());
        // The respawn point is always the first world's spawn; a real server uses the player's bed
        // or respawn anchor when one is set.
        Location spawn = server.getWorlds().getFirst().getSpawnLocation();
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, spawn);
        Bukkit.getPluginManager().callEvent(respawn);
        setLocation(respawn.getRespawnLocation());
        for (var effect : getActivePotionEffects()) removePotionEffect(effect.getType());
        setFireTicks(0); setFallDistance(0);
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        // isDead() is true only while the death and respawn handlers run, unlike a real server,
        // where the player stays dead until the client asks to respawn.
        dead = false;
    }

    /** The chat-component side of the player. */
    public final class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (type == ChatMessageType.ACTION_BAR) actionBar = Server.plain(text); else Player.this.sendMessage(text);
        }
        public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }
    }
}
