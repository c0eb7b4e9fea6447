/*
 * Teleports a player between the overworld and the nether the moment they step into a nether
 * portal block, but only when a portal already exists near the scaled destination coordinates.
 * onMove filters the move, picks the opposite world and asks findExistingPortal to scan the loaded
 * chunks around the target. The teleport itself runs on a later scheduler tick. A per-player
 * timestamp map and the player's portal cooldown together stop repeated back-and-forth transfers.
 * Players below rank 5 or in spectator mode are ignored.
 */
package ru.welneno.rbcn;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class InstantNetherPortals implements Listener {
    private final RBCNPlugin plugin;
    /**
     * Time of each player's latest transfer in epoch milliseconds; an entry is removed only when a
     * scheduled teleport is refused.
     */
    private final Map<UUID, Long> lastTransfer = new HashMap<>();

    public InstantNetherPortals(RBCNPlugin plugin) { this.plugin = plugin; }

    /**
     * MONITOR with ignoreCancelled makes this run after other handlers, and only for moves that
     * were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Only moves that cross into a different block go on; head rotation and movement within
        // one block return here.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;
        Player player = event.getPlayer();
        if (plugin.data(player).rank < 5
                || player.getGameMode() == GameMode.SPECTATOR) return;
        World source = player.getWorld();
        if (source.getEnvironment() != World.Environment.NORMAL && source.getEnvironment() != World.Environment.NETHER) return;
        if (event.getTo().getBlock().getType() != Material.NETHER_PORTAL) return;
        long now = System.currentTimeMillis();
        // A 2.5 s window since the last transfer; a player with no entry defaults to 0, so the
        // difference is huge and passes.
        if (now - lastTransfer.getOrDefault(player.getUniqueId(), 0L) < 2_500L) return;
        if (player.getPortalCooldown() > 0) return;
        // The target environment is the opposite of the source: NORMAL goes to NETHER and NETHER
        // goes to NORMAL. The first world with that environment is used.
        World destination = Bukkit.getWorlds().stream()
                .filter(world -> world.getEnvironment() == (source.getEnvironment() == World.Environment.NORMAL
                        ? World.Environment.NETHER : World.Environment.NORMAL))
                .findFirst().orElse(null);
        if (destination == null) return;
        // Horizontal coordinates are scaled 1:8: overworld x=1000 becomes 125 in the nether, and
        // nether x=-10.5 becomes floor(-84.0) = -84.
        double scale = source.getEnvironment() == World.Environment.NORMAL ? 0.125 : 8.0;
        Location exit = findExistingPortal(destination,
                (int) Math.floor(event.getTo().getX() * scale),
                (int) Math.floor(event.getTo().getZ() * scale),
                event.getTo().getBlockY());
        // With no existing portal in range nothing happens; no portal is built.
        if (exit == null) return;
        exit.setYaw(player.getLocation().getYaw());
        exit.setPitch(player.getLocation().getPitch());
        // Flight state is captured now so it can be restored after the teleport.
        boolean allowFlight = player.getAllowFlight();
        boolean wasFlying = player.isFlying();
        // The timestamp is stored before scheduling, so moves made before the task runs are
        // rejected by the 2.5 s check.
        lastTransfer.put(player.getUniqueId(), now);
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            if (!player.teleport(exit, PlayerTeleportEvent.TeleportCause.NETHER_PORTAL)) {
                // Clearing the timestamp after a refused teleport lets the next step into the
                // portal retry at once.
                lastTransfer.remove(player.getUniqueId());
                return;
            }
            // 80 ticks (4 s) of portal cooldown; onMove checks it, so the player standing in the
            // exit portal is not sent straight back.
            player.setPortalCooldown(80);
            // After a further tick the plugin's cultivation step runs. Flying is then re-enabled
            // only if flight was allowed and active before the teleport and is still allowed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                plugin.cultivation.apply(player);
                if (allowFlight && player.getAllowFlight() && wasFlying) player.setFlying(true);
            });
        });
    }

    /**
     * Searches a 3×3 square of chunks around (x, z), skipping unloaded ones, over Y from
     * preferredY-48 to preferredY+48 clamped to the world limits. It returns the best-scoring
     * portal block's location, or null.
     */
    private Location findExistingPortal(World world, int x, int z, int preferredY) {
        Location best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int minY = Math.max(world.getMinHeight(), preferredY - 48);
        // The Y loop's upper bound is exclusive, so +49 makes preferredY+48 the highest row
        // checked.
        int maxY = Math.min(world.getMaxHeight(), preferredY + 49);
        // x >> 4 is the chunk index and floors for negatives too, e.g. -1 >> 4 = -1.
        for (int cx = (x >> 4) - 1; cx <= (x >> 4) + 1; cx++) {
            for (int cz = (z >> 4) - 1; cz <= (z >> 4) + 1; cz++) {
                if (!world.isChunkLoaded(cx, cz)) continue;
                for (int localX = cx << 4; localX < (cx << 4) + 16; localX++) {
                    for (int localZ = cz << 4; localZ < (cz << 4) + 16; localZ++) {
                        for (int localY = minY; localY < maxY; localY++) {
                            Block block = world.getBlockAt(localX, localY, localZ);
                            if (block.getType() != Material.NETHER_PORTAL) continue;
                            // vertical distance counts for less than horizontal distance
                            double score = Math.pow(localX - x, 2)
                                    + Math.pow(localZ - z, 2)
                                    + Math.pow(localY - preferredY, 2) * 0.04;
                            // A portal 3 blocks away horizontally and 10 blocks higher scores 9 +
                            // 100×0.04 = 13. The strict < keeps the first block found on ties.
                            if (score < bestScore) {
                                // +0.5 centres the player in the block column and +0.1 lifts them
                                // just above the portal block's base.
                                best = block.getLocation().add(0.5, 0.1, 0.5);
                                bestScore = score;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }
}
