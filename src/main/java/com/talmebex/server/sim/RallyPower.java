package com.talmebex.server.sim;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** {@code RALLY} - starts the side's Rally timer, boosting damage and speed for its duration. */
final class RallyPower implements Power {
    @Override
    public void activate(MatchState s, Side side) {
        // Only starts the timer; damageFactor and speedFactor check it while it runs.
        s.startTimer(side, PowerType.RALLY);
    }
}
