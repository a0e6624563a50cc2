/*
 * Counts down the overtime meteor for the side that bought it; advance can take remainingMs below
 * zero, and hasLanded then reports true.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Side;

/** The overtime meteor, mid-flight. */
final class MeteorFall {

    private final Side buyer;
    private long remainingMs;

    MeteorFall(Side buyer, long remainingMs) {
        this.buyer = buyer;
        this.remainingMs = remainingMs;
    }

    Side buyer() { return buyer; }
    long remainingMs() { return remainingMs; }

    void advance(long ms) { remainingMs -= ms; }

    boolean hasLanded() { return remainingMs <= 0; }
}
