/* Stand-in for Bukkit's BukkitTask (not the real API): a scheduled run, once or repeating, until cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    final Plugin plugin;
    final Runnable task;
    final long period;
    long next;
    boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long next, long period) {
        this.plugin = plugin;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
