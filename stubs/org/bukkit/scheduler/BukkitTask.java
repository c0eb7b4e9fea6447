// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled run: due at a tick, repeating every period ticks when the period is positive. */
public final class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long nextRun, long period) { this.id = id; this.owner = owner; this.task = task; this.nextRun = nextRun; this.period = period; }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
