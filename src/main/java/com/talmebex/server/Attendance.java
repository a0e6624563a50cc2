package com.talmebex.server;

import com.talmebex.shared.Side;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Who is away and who has played recently, both counted in the tick
 * lengths the caller hands in.
 */
final class Attendance {

    private final long reconnectMs;
    private final long afkMs;
    private final List<Side> away = new ArrayList<>();
    /**
     * Away is a list so the first side to leave is the one named when the window runs out. Back
     * only needs membership.
     */
    private final EnumSet<Side> back = EnumSet.noneOf(Side.class);
    /**
     * Indexed by Side ordinal, one slot per side.
     */
    private final long[] idleMs = new long[Side.values().length];

    private boolean paused;
    private long pausedMs;

    Attendance(long reconnectMs, long afkMs) {
        this.reconnectMs = reconnectMs;
        this.afkMs = afkMs;
    }

    /**
     * Notes that a side is away. The reconnect window is timed once per
     * stoppage, so a second side leaving while the first is still gone
     * does not extend it.
     */
    void leave(Side side) {
        back.remove(side);
        // Leaving twice records the side once, so a repeat does not move it in the order.
        if (!away.contains(side)) {
            away.add(side);
        }
    }

    void rejoin(Side side) {
        away.remove(side);
        back.add(side);
    }

    boolean anyAway() {
        return !away.isEmpty();
    }

    /**
     * Starts a stoppage if none is running.
     *
     * @return the reconnect window still left, for the opponent's banner
     */
    long pause() {
        // Calling this again during a stoppage leaves the elapsed time alone. The window is timed
        // from the first call, and the result is clamped at 0.
        if (!paused) {
            paused = true;
            pausedMs = 0;
        }
        return Math.max(0L, reconnectMs - pausedMs);
    }

    /**
     * Counts a tick of waiting for the absentee.
     *
     * @return the side that ran out of window, null while it might
     *         still return
     */
    Side waitOneTick(long frameMs) {
        pausedMs += frameMs;
        // The earliest absentee is blamed. Call this only while some side is away, since an empty
        // list throws here.
        return pausedMs >= reconnectMs ? away.get(0) : null;
    }

    boolean secondJustStarted(long frameMs) {
        // True on the tick that crossed a whole second. With 50 ms ticks, 1000 gives 0 < 50 and so
        // true, while 1050 gives 50, which is not below 50.
        return pausedMs % 1000 < frameMs;
    }

    /**
     * @return whether a stoppage just ended
     */
    boolean resume() {
        boolean was = paused;
        paused = false;
        return was;
    }

    /**
     * Hands out the sides that reconnected, clearing the notice.
     */
    Set<Side> takeBack() {
        // Copying from an EnumSet works when it is empty. The plain-Collection overload of copyOf
        // throws on an empty set, so back must stay typed as EnumSet.
        Set<Side> returned = EnumSet.copyOf(back);
        back.clear();
        return returned;
    }

    /**
     * Marks a side as just having done something, resetting its idle time.
     */
    void played(Side side) {
        idleMs[side.ordinal()] = 0;
    }

    /**
     * Counts one live tick for both sides.
     *
     * @return the sides idle past the AFK limit this tick
     */
    Set<Side> idleTooLong(long frameMs) {
        Set<Side> idle = EnumSet.noneOf(Side.class);
        for (Side side : Side.values()) {
            // Both sides accrue every tick. A side stays reported on each tick past the limit
            // until played() resets it.
            idleMs[side.ordinal()] += frameMs;
            if (idleMs[side.ordinal()] >= afkMs) {
                idle.add(side);
            }
        }
        return idle;
    }
}
