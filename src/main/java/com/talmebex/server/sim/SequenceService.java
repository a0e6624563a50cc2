package com.talmebex.server.sim;

import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** Issues arrow sequences and grades answers; times out if left unanswered. */
final class SequenceService {
    private static final char[] ARROWS = {'U', 'D', 'L', 'R'};
    private static final double NS_PER_MS = 1_000_000.0;

    /** Result codes sent to the client in SEQ_RESULT. */
    static final String OK = "OK";
    static final String WRONG = "WRONG";
    static final String FAST = "FAST";
    static final String TIMEOUT = "TIMEOUT";

    private final Side side;
    private int streak;

    private long currentId;
    private String keys = "";
    private long sentAtNanos;
    /**
     * Starts at Long.MAX_VALUE so expireIfDue can never fire before the first begin sets a real
     * deadline.
     */
    private long deadlineNanos = Long.MAX_VALUE;

    SequenceService(Side side) {
        this.side = side;
    }

    int streak() {
        return streak;
    }

    /** Issues a fresh sequence; replaces any still waiting. */
    void begin(MatchState s) {
        int length = Economy.sequenceLength(s.config(), streak);
        StringBuilder arrows = new StringBuilder();
        for (int i = 0; i < length; i++) arrows.append(ARROWS[s.rng().nextInt(ARROWS.length)]);
        keys = arrows.toString();
        currentId = s.nextId();
        sentAtNanos = s.wallNanos();
        long limitMs = limitMs(s, length);
        // Converts the limit to an absolute deadline; for example, 2400 ms becomes sentAtNanos +
        // 2_400_000_000.
        deadlineNanos = sentAtNanos + (long) (limitMs * NS_PER_MS);
        s.tell(side, Message.of(MessageType.SEQ_NEW, Long.toString(currentId), keys, Long.toString(limitMs)));
    }

    /** The time limit grows with the length, but never drops below the configured minimum. */
    static long limitMs(MatchState s, int length) {
        // With 300 ms per key and 5 keys, perKey is 1500; if the minimum is 2000, the limit is
        // 2000.
        double perKey = s.config().setting("sequence_ms_per_key") * length;
        return Math.round(Math.max(s.config().setting("sequence_min_ms"), perKey));
    }

    void expireIfDue(MatchState s) {
        if (s.wallNanos() >= deadlineNanos) breakStreak(s, TIMEOUT);
    }

    ActionResult submit(MatchState s, long id, String typed, long receivedNanos) {
        if (s.isEnded()) return ActionResult.MATCH_OVER;
        // A mismatched id changes nothing: the streak stays and the waiting sequence stays.
        if (id != currentId) return ActionResult.STALE_SEQUENCE;   // a leftover of an older sequence
        // A late answer counts as a timeout even if expireIfDue hasn't run yet this tick.
        if (receivedNanos >= deadlineNanos) { breakStreak(s, TIMEOUT); return ActionResult.SEQUENCE_EXPIRED; }

        // Answers faster than the per-key minimum are graded FAST even when correct. For example,
        // 4 keys at 100 ms each means anything under 400 ms after sending.
        boolean tooFast = (receivedNanos - sentAtNanos) < keys.length() * s.config().setting("min_ms_per_key") * NS_PER_MS;
        boolean ok = typed.equals(keys) && !tooFast;

        long gold = 0;
        if (ok) {
            double goldenHour = s.side(side).isGoldenHour() ? s.config().setting("golden_hour_multiplier") : 1.0;
            // Gold uses the streak before this answer's increment.
            gold = Math.round(Economy.sequenceGold(s.config(), keys.length(), streak) * goldenHour);
            Economy.addGold(s, side, gold);
            streak++;
            RandomDrops.apply(s, side, RandomDrops.roll(s.config(), s.rng()));
        } else if (!tooFast && s.isPowerActive(side, PowerType.STREAK_SHIELD)) {
            // The shield saves the streak (a miss breaks nothing, only pays nothing), but not from speed cheating.
            s.show(side, "STREAK_SAVED");
        } else {
            // A plain miss without the shield resets the streak, and so does a too-fast answer
            // with or without it.
            streak = 0;
        }

        String reason = ok ? OK : (tooFast ? FAST : WRONG);
        s.tell(side, Message.of(MessageType.SEQ_RESULT, ok ? "1" : "0", Integer.toString(streak), Long.toString(gold), reason));
        // Every graded answer issues a new id, so resending the same answer is then stale.
        begin(s);
        return ActionResult.OK;
    }

    /** Breaks the streak and replaces the sequence. */
    private void breakStreak(MatchState s, String reason) {
        streak = 0;
        s.tell(side, Message.of(MessageType.SEQ_RESULT, "0", "0", "0", reason));
        begin(s);
    }
}
