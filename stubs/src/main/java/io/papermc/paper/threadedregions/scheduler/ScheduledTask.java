// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (interface).
package io.papermc.paper.threadedregions.scheduler;

/**
 * Unlike Paper's interface, this one declares only cancel.
 */
public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }
}
