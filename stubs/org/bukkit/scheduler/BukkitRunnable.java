// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Bukkit throws if already scheduled; this stub schedules again, remembering only the newest
     * task.
     */
    public BukkitTask runTask(Plugin plugin) { return task = Bukkit.getScheduler().runTask(plugin, this); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return task = Bukkit.getScheduler().runTaskLater(plugin, this, delay); }
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { return task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period); }
    public void cancel() { if (task == null) throw new IllegalStateException("Not scheduled yet"); task.cancel(); }
    public boolean isCancelled() { return task != null && task.isCancelled(); }
    public int getTaskId() { return task == null ? -1 : task.getTaskId(); }
}
