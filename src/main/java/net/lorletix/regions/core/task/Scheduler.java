package net.lorletix.regions.core.task;

import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * The plugin's one way to run work off the calling thread. It uses Paper's global-region, region,
 * entity and async schedulers, which exist on Paper and Folia alike, so the same calls are safe on
 * both.
 */
public final class Scheduler {

    /** Only Folia ships this class; Paper does not. */
    private static final boolean FOLIA = detectFolia();

    private final Plugin plugin;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isFolia() {
        return FOLIA;
    }

    /** Runs the task at once on a background thread, for I/O. */
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /** Repeats the task on a background thread; delay and period are in milliseconds. */
    public ScheduledTask asyncTimer(Runnable task, long delayMillis, long periodMillis) {
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(),
                delayMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the global region thread (the main thread on Paper). */
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    /** Repeats the task on the global region thread; delay and period are in ticks. */
    public ScheduledTask globalTimer(Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks, periodTicks);
    }

    /**
     * Runs the task on the thread that owns the entity, always later rather than inline. Nothing
     * runs if the entity is removed first.
     */
    public void entity(Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    /** Runs the task on the entity's thread after the given number of ticks. */
    public void entityLater(Entity entity, Runnable task, long delayTicks) {
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delayTicks);
    }

    /** Runs the task at once when the caller already owns the entity, otherwise as entity(). */
    public void onEntityThread(Entity entity, Runnable task) {
        if (Bukkit.isOwnedByCurrentRegion(entity)) {
            task.run();
        } else {
            entity(entity, task);
        }
    }

    /** Runs the task on the thread that owns the location, always later rather than inline. */
    public void region(Location location, Runnable task) {
        Bukkit.getRegionScheduler().execute(plugin, location, task);
    }

    /** Runs the task at once when the caller already owns the location, otherwise as region(). */
    public void onRegionThread(Location location, Runnable task) {
        if (Bukkit.isOwnedByCurrentRegion(location)) {
            task.run();
        } else {
            region(location, task);
        }
    }

    /**
     * Cancels the plugin's global and async tasks. Paper's entity and region schedulers offer no
     * per-plugin cancel, so tasks already queued there are left to run out.
     */
    public void cancelAll() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }
}
