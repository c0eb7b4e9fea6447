// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the one running server. */
public final class Bukkit {
    private static Server server;
    private Bukkit() {}

    /**
     * This stub replaces any earlier server, unlike Bukkit, which throws
     * UnsupportedOperationException when a server is already set.
     */
    public static void setServer(Server value) { server = value; }
    public static Server getServer() { return server; }
    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) { return server.createBossBar(title, color, style); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
}
