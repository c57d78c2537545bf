// Stand-in runtime (not Paper API): the async scheduler, on a small pool of daemon threads, timed in wall-clock units.
package net.lorletix.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public final class StandinAsyncScheduler implements AsyncScheduler {
    private final AtomicInteger threads = new AtomicInteger();
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "Standin Async #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger busy = new AtomicInteger();

    StandinAsyncScheduler() { executor.setRemoveOnCancelPolicy(true); }

    private final class Task implements ScheduledTask, Runnable {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final boolean repeating;
        volatile Future<?> future;
        volatile boolean cancelled;
        volatile boolean running;
        volatile boolean done;

        Task(Plugin plugin, Consumer<ScheduledTask> body, boolean repeating) {
            this.plugin = plugin; this.body = body; this.repeating = repeating;
            if (!repeating) busy.incrementAndGet();
            tasks.add(this);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (cancelled) return;
                running = true;
                if (repeating) busy.incrementAndGet();
            }
            try {
                StandinScheduler.guard(plugin, () -> body.accept(this));
            } finally {
                synchronized (this) {
                    running = false;
                    busy.decrementAndGet();
                    if (!repeating) { done = true; tasks.remove(this); }
                }
            }
        }

        @Override
        public synchronized CancelledState cancel() {
            if (cancelled) return repeating && running ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
            if (done) return CancelledState.ALREADY_EXECUTED;
            cancelled = true;
            tasks.remove(this);
            if (future != null) future.cancel(false);
            if (running) return repeating ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
            if (!repeating) busy.decrementAndGet();
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private static void check(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin may not be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        check(plugin);
        Task t = new Task(plugin, task, false);
        t.future = executor.submit(t);
        return t;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        check(plugin);
        if (period <= 0) throw new IllegalArgumentException("Period may not be <= 0");
        Task t = new Task(plugin, task, true);
        t.future = executor.scheduleAtFixedRate(t, initialDelay, period, unit);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** Waits until no one-shot task is pending and no task is running; false on timeout. */
    boolean awaitIdle(long timeoutMs) {
        // Not part of AsyncScheduler: one-shot tasks count from creation to end, repeating ones
        // only while running, so a fixed-rate task that never stops never blocks this wait.
        long end = System.currentTimeMillis() + timeoutMs;
        while (busy.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    void shutdown() { executor.shutdownNow(); }
}
