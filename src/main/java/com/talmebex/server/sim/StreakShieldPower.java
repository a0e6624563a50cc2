package com.talmebex.server.sim;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** Streak Shield: while its timer runs, a wrong answer doesn't break the streak. */
final class StreakShieldPower implements Power {

    @Override
    public void activate(MatchState s, Side side) {
        // SequenceService.submit checks this timer on a miss; a too-fast answer still resets the
        // streak.
        s.startTimer(side, PowerType.STREAK_SHIELD);
    }
}
