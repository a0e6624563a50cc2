package com.talmebex.server.sim;

import com.talmebex.shared.Side;

/** A timed effect on a troop, with the side that caused it and its pulse progress. */
final class StatusEffect {

    private final Side source;
    private long remainingMs;
    private long pulseProgressMs;

    StatusEffect(Side source, long durationMs) {
        this.source = source;
        this.remainingMs = durationMs;
    }

    Side source() {
        return source;
    }

    boolean expired() {
        return remainingMs <= 0;
    }

    /** Wears the effect down and returns how many times a pulse should fire (0 = none). */
    int advance(long dtMs, long pulseMs) {
        remainingMs -= dtMs;
        pulseProgressMs += dtMs;
        int pulses = 0;
        // A long tick can fire several pulses. For example, with pulseMs 500, progress 200 + dt
        // 1100 gives 2 pulses with 300 left. pulseMs must be positive or this never ends.
        while (pulseProgressMs >= pulseMs) {
            pulseProgressMs -= pulseMs;
            pulses++;
        }
        return pulses;
    }
}
