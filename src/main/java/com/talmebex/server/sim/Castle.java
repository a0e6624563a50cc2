package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.Side;

/** A side's castle, placed at that side's edge of the arena. */
public final class Castle extends Entity {

    /**
     * maxHp is only the starting value. Castle Walls raise it later.
     */
    Castle(long id, Side side, int maxHp) {
        super(id, side, Arena.castleEdge(side), maxHp);
    }
}
