package com.talmebex.server.sim;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** Tar: starts the side's TAR timer; the effect itself is applied elsewhere. */
final class TarPower implements Power {

    @Override
    public void activate(MatchState s, Side side) {
        // Activation touches nothing on the lane; only the timer starts.
        s.startTimer(side, PowerType.TAR);
    }
}
