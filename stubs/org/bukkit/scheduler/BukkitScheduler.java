// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's ticks: a task scheduled with delay d runs max(1, d) ticks later, a
 * timer then every max(1, period) ticks. An exception in a task is logged and the task goes on.
 */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }
    public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }

    BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Advances one tick and runs the tasks due, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = tasks.stream().filter(t -> !t.isCancelled() && t.nextRun <= currentTick).sorted(Comparator.comparingInt(t -> t.id)).toList();
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try { task.task.run(); }
            catch (Throwable e) { task.owner.getLogger().log(Level.SEVERE, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", e); }
            if (task.period > 0) task.nextRun += task.period; else task.cancel();
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
