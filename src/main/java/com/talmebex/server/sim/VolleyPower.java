package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** Volley: hits every enemy troop on the buyer's half. The amount comes from the config. */
final class VolleyPower implements Power {

    @Override
    public void activate(MatchState s, Side side) {
        // The cast truncates: a value of 12.9 deals 12.
        int damage = (int) s.config().powers().get(PowerType.VOLLEY).value();
        for (Troop troop : s.troops()) {
            // Only living enemy troops on the buyer's half are hit; buildings and the castle are
            // untouched.
            if (troop.side() == side.opponent() && !troop.isDead() && Arena.onHalf(side, troop.x())) {
                Combat.hit(s, troop, damage, side);
            }
        }
    }
}
