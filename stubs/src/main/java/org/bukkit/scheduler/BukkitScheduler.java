// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit also has asynchronous delayed and repeating variants.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
