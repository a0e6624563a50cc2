package com.talmebex.server.sim;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;

/** {@code REPAIR} - heals every surviving tower by a fraction of its own max HP. */
final class RepairPower implements Power {
    @Override
    public void activate(MatchState s, Side side) {
        double fraction = s.config().powers().get(PowerType.REPAIR).value();
        for (Tower tower : s.towers()) {
            if (tower.side() == side && !tower.isDead()) {
                // The heal is relative to each tower's own max hp: 800 with 0.25 gives 200, capped
                // by heal at maxHp. Dead towers still in the list are skipped.
                tower.heal((int) Math.round(tower.maxHp() * fraction));
            }
        }
    }
}
