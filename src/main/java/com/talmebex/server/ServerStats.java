package com.talmebex.server;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's tick counters: how many match ticks ran and how long they took. Ticks are recorded
 * from the match threads; the periodic sample is logged by the lobby timer. Counters are
 * read-and-reset by the sampler, so everything is atomic — the tick path itself takes no lock.
 */
final class ServerStats {

    private static final double NANOS_PER_MS = 1_000_000;

    private final AtomicLong ticks = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();
    private final AtomicLong maxNanos = new AtomicLong();

    /** One match tick that took {@code nanos} finished. */
    void recordTick(long nanos) {
        ticks.incrementAndGet();
        totalNanos.addAndGet(nanos);
        // accumulateAndGet retries on contention, so concurrent recorders never lose a larger
        // maximum.
        maxNanos.accumulateAndGet(nanos, Math::max);
    }

    /**
     * Closes the current sample window: reports the averages since the last call, then starts a
     * fresh window. {@code activeMatches} is sampled by the caller.
     */
    String summaryAndReset(int activeMatches) {
        // The three counters are reset one by one, so a tick recorded in between can be split
        // across two windows.
        long count = ticks.getAndSet(0);
        long total = totalNanos.getAndSet(0);
        long max = maxNanos.getAndSet(0);
        // Four ticks totalling 10,000,000 ns give 2.50 ms. The zero check returns 0.0 instead of
        // the NaN that 0.0 / 0 would give.
        double avgMs = count == 0 ? 0.0 : (double) total / count / NANOS_PER_MS;
        // Locale.ROOT keeps the decimal point a '.' whatever the host's default locale is.
        return String.format(Locale.ROOT,
                "stats: %d active matches, %d ticks, avg tick %.2f ms, max tick %.2f ms",
                activeMatches, count, avgMs, max / NANOS_PER_MS);
    }
}
