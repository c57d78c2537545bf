// Stand-in runtime (not Paper API): one scheduled task of the tick scheduler (global, region or entity, or bStats'
// BukkitScheduler task); delays and periods in ticks.
package net.lorletix.standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Tracks one task's lifecycle under its own monitor. runOnce moves it from IDLE to RUNNING around
 * the body, and back to IDLE only for a repeating task that was not cancelled meanwhile. cancel
 * answers with the CancelledState that matches the current state.
 */
final class StandinTask implements ScheduledTask {
    private static final AtomicLong IDS = new AtomicLong();

    enum State { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }

    final long id = IDS.incrementAndGet();
    final Plugin plugin;
    final Consumer<ScheduledTask> body;
    final long period;
    final StandinEntity entity;
    final Runnable retired;
    long next;
    State state = State.IDLE;

    StandinTask(Plugin plugin, Consumer<ScheduledTask> body, long next, long period, StandinEntity entity, Runnable retired) {
        this.plugin = plugin; this.body = body; this.next = next; this.period = period; this.entity = entity; this.retired = retired;
    }


    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE: state = State.CANCELLED; return CancelledState.CANCELLED_BY_CALLER;
            case RUNNING:
                if (period <= 0) return CancelledState.RUNNING;
                state = State.CANCELLED_RUNNING; return CancelledState.NEXT_RUNS_CANCELLED;
            case CANCELLED_RUNNING: return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            case CANCELLED: return CancelledState.CANCELLED_ALREADY;
            default: return CancelledState.ALREADY_EXECUTED;
        }
    }

    synchronized boolean isCancelled() { return state == State.CANCELLED || state == State.CANCELLED_RUNNING; }

    /** Runs the task once (or its retired callback when its entity is gone); true when it should run again. */
    boolean runOnce() {
        synchronized (this) {
            if (state != State.IDLE) return false;
            if (entity != null && !entity.isValid()) {
                state = State.FINISHED;
                if (retired != null) StandinScheduler.guard(plugin, retired);
                return false;
            }
            state = State.RUNNING;
        }
        StandinScheduler.guard(plugin, () -> body.accept(this));
        synchronized (this) {
            if (state == State.RUNNING && period > 0) { state = State.IDLE; return true; }
            state = state == State.RUNNING ? State.FINISHED : State.CANCELLED;
            return false;
        }
    }
}
