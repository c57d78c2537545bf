// Stand-in runtime (not Paper API): the tick scheduler. Global, region and entity tasks (and bStats' BukkitScheduler
// tasks) all run on the main thread inside StandinServer.tick(), as on Paper (one region: the main thread).
package net.lorletix.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Keeps every task in one queue ordered by due tick, then by creation id, so tasks due on the same
 * tick run in the order they were scheduled. tick() drains the due tasks under the queue's lock,
 * runs them outside it, and requeues repeating ones one period later. Every entry point goes
 * through schedule(), which rejects a null or disabled plugin.
 */
public final class StandinScheduler implements GlobalRegionScheduler, RegionScheduler, BukkitScheduler {
    private final PriorityQueue<StandinTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((StandinTask t) -> t.next).thenComparingLong(t -> t.id));
    private volatile long tick;

    /** Advances one tick and runs every task due by then, in order; tasks scheduled meanwhile wait for a later tick. */
    void tick() {
        long now = ++tick;
        List<StandinTask> due = new ArrayList<>();
        synchronized (queue) {
            while (!queue.isEmpty() && queue.peek().next <= now) due.add(queue.poll());
        }
        for (StandinTask task : due) {
            if (task.runOnce()) {
                task.next = now + task.period;
                synchronized (queue) { queue.add(task); }
            }
        }
    }

    StandinTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, StandinEntity entity, Runnable retired) {
        if (plugin == null) throw new IllegalArgumentException("Plugin may not be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        StandinTask task = new StandinTask(plugin, body, tick + Math.max(1, delay), period, entity, retired);
        synchronized (queue) { queue.add(task); }
        return task;
    }

    /** Cancels the plugin's tasks; entity tasks too when {@code entities}. */
    void cancel(Plugin plugin, boolean entities) {
        synchronized (queue) {
            for (StandinTask t : queue) if (t.plugin == plugin && (entities || t.entity == null)) t.cancel();
            queue.removeIf(StandinTask::isCancelled);
        }
    }

    static void guard(Plugin plugin, Runnable run) {
        try {
            run.run();
        } catch (Throwable t) {
            Logger logger = plugin == null ? Logger.getLogger("Standin") : plugin.getLogger();
            logger.log(Level.WARNING, "Task of " + (plugin == null ? "?" : plugin.getName()) + " generated an exception", t);
        }
    }

    // GlobalRegionScheduler
    @Override public void execute(Plugin plugin, Runnable run) { run(plugin, t -> run.run()); }
    private ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0, null, null); }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be < 1");
        return schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    @Override public void cancelTasks(Plugin plugin) { cancel(plugin, false); }

    // RegionScheduler (one region on Paper: the main thread)
    @Override public void execute(Plugin plugin, Location location, Runnable run) { execute(plugin, run); }

    // BukkitScheduler
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        StandinTask scheduled = schedule(plugin, t -> task.run(), 1, 0, null, null);
        return new BukkitTask() {
            @Override public String toString() { return "BukkitTask#" + scheduled.id; }
        };
    }

    /** The scheduler of one entity: its tasks retire when the entity is removed (a player quits). */
    EntityScheduler forEntity(StandinEntity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return entity.isValid() ? schedule(plugin, task, 1, 0, entity, retired) : null;
            }

            // Here schedule() raises a delay below one tick to one tick, whereas Paper's entity
            // scheduler rejects such a delay with an IllegalArgumentException.
            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return entity.isValid() ? schedule(plugin, task, delayTicks, 0, entity, retired) : null;
            }
        };
    }
}
