// Stand-in for the Bukkit scheduler: sync tasks run on the main thread at their tick, async ones on a pool.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> pending = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private volatile boolean cancelled;
        private long nextRun;

        Task(Plugin owner, Runnable runnable, long nextRun, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, throwable);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (pending) {
                pending.remove(this);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        synchronized (pending) {
            Task task = new Task(plugin, runnable, currentTick + Math.max(1L, delay), period);
            pending.add(task);
            return task;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, -1L); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1L); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick in this stub; Bukkit runs such a task once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, runnable, 0L, -1L);
        async.execute(() -> {
            if (!task.cancelled) task.run();
        });
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (pending) {
            // Async tasks are never pending, so this stub keeps them running, unlike Bukkit, which
            // cancels them too.
            pending.removeIf(task -> {
                if (task.owner != plugin) return false;
                task.cancelled = true;
                return true;
            });
        }
    }

    /** One tick of the main thread: runs every sync task that is due. */
    void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            currentTick++;
            for (Task task : pending) {
                if (task.nextRun <= currentTick) due.add(task);
            }
            due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            task.run();
            synchronized (pending) {
                if (task.period > 0 && !task.cancelled) task.nextRun = currentTick + task.period;
                else pending.remove(task);
            }
        }
    }

    void shutdown() { async.shutdown(); }
}
