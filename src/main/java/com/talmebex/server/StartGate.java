package com.talmebex.server;

import com.talmebex.shared.Side;

import java.util.EnumSet;

/**
 * Waits for both sides to signal ready, then counts down before the gate
 * opens.
 *
 * <p>Pure timing: feed it ready signals and elapsed millis, get back a
 * {@link Step}.
 */
final class StartGate {
    /** What a tick contributes to the countdown. */
    enum Step {
        /** Still waiting for both sides to be ready, or between second boundaries. */
        WAITING,
        /** Crossed onto {@link #seconds()} — announce it. */
        SHOW_SECONDS,
        /** The countdown finished. */
        OPENED,
        /** One side never signalled ready in time. */
        TIMED_OUT
    }

    private final EnumSet<Side> ready = EnumSet.noneOf(Side.class);

    private final long readyTimeoutMs;

    private double countdownLeftMs;
    private long waitedMs;
    private long shownSeconds = -1;
    private boolean open;

    StartGate(double countdownMs, long readyTimeoutMs) {
        this.countdownLeftMs = countdownMs;
        this.readyTimeoutMs = readyTimeoutMs;
    }

    void ready(Side side) {
        ready.add(side);
    }

    boolean isOpen() {
        return open;
    }

    /** The whole second the countdown last showed, or -1 before it began. */
    long seconds() {
        return shownSeconds;
    }

    Step tick(long tickMs) {
        // The ready timeout accumulates only while a side is missing. Once it is reached, every
        // later tick keeps returning TIMED_OUT.
        if (ready.size() < Side.values().length) {
            waitedMs += tickMs;
            return waitedMs >= readyTimeoutMs ? Step.TIMED_OUT : Step.WAITING;
        }
        // The first tick with both sides ready consumes no time, so the full starting second is
        // shown first. For example, a 3000 ms countdown shows 3 before anything is subtracted.
        if (shownSeconds >= 0) {
            countdownLeftMs -= tickMs;
        }
        // A countdown of 0 or less opens without showing any second. Once open, every further tick
        // returns OPENED again.
        if (countdownLeftMs <= 0) {
            open = true;
            return Step.OPENED;
        }
        // Rounding up shows the second currently in progress: 2500 ms left shows 3, and exactly
        // 2000 ms shows 2.
        long secondsLeft = (long) Math.ceil(countdownLeftMs / 1000.0);
        if (secondsLeft == shownSeconds) {
            return Step.WAITING;
        }
        shownSeconds = secondsLeft;
        return Step.SHOW_SECONDS;
    }
}
