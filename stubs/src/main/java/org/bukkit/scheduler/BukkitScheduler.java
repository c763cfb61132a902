/* Stand-in for Bukkit's scheduler (not the real API): tasks run on the server's ticks; a failing task is logged. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    /** Runs the task after delay ticks (at least one), then every period ticks; a period below 1 runs it once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        tick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.next > tick) continue;
            if (task.period > 0) task.next = tick + task.period;
            else task.cancel();
            try {
                task.task.run();
            } catch (RuntimeException exception) {
                Logger.getLogger(task.plugin.getName()).log(Level.SEVERE, "A task failed", exception);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
