/*
 * Maps each PowerType to a new Power instance through a switch expression with no default, so
 * adding a PowerType constant will not compile until it gets a case here.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** Activates one power. */
interface Power {

    void activate(MatchState s, Side side);

    static Power of(PowerType type) {
        return switch (type) {
            case STREAK_SHIELD -> new StreakShieldPower();
            case RALLY -> new RallyPower();
            case VOLLEY -> new VolleyPower();
            case REPAIR -> new RepairPower();
            case TAR -> new TarPower();
            case METEOR -> new MeteorPower();
        };
    }
}
