/*
 * Converts nanosecond timestamps into a count of fixed-length steps for the caller to run. Elapsed
 * time builds up in leftoverNanos, whole steps are taken out of it and the remainder carries over
 * to the next call.
 */
package com.talmebex.client.render;

/**
 * Turns wall-clock time into a bounded number of fixed-length simulation
 * steps.
 */
public final class TickClock {
    /**
     * Cap on steps taken from one {@code stepsDue} call, so a hitched frame
     * does not replay a long backlog at once.
     */
    static final int MAX_STEPS_PER_CALL = 10;

    private final long stepNanos;
    /**
     * MIN_VALUE is the not-started marker.
     */
    private long lastNanos = Long.MIN_VALUE;
    private long leftoverNanos;

    public TickClock(long stepMs) {
        // For example, stepMs 16 gives 16,000,000 ns.
        this.stepNanos = stepMs * 1_000_000L;
    }

    /**
     * Accumulates the elapsed time and returns how many whole steps are due;
     * the first call only starts the clock.
     */
    public int stepsDue(long nowNanos) {
        if (lastNanos == Long.MIN_VALUE) {
            lastNanos = nowNanos;
            return 0;
        }
        leftoverNanos += nowNanos - lastNanos;
        lastNanos = nowNanos;
        // Example with 16 ms steps: 5 ms carried plus 30 ms elapsed is 35 ms, which gives 2 steps
        // and carries 3 ms.
        int steps = (int) Math.min(MAX_STEPS_PER_CALL, leftoverNanos / stepNanos);
        leftoverNanos -= steps * stepNanos;
        // a long hitch would otherwise leave a large leftover that immediately
        // produces another MAX-sized burst next frame too
        if (steps == MAX_STEPS_PER_CALL) {
            // For example, a 500 ms hitch gives 10 steps and leaves 340 ms, which is clipped to 16
            // ms.
            leftoverNanos = Math.min(leftoverNanos, stepNanos);
        }
        return steps;
    }
}
