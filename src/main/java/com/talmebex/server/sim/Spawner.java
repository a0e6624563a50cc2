/*
 * Releases at most one troop per side per tick from that side's queue, once its spawn gap has run
 * out and the match allows a spawn; the released troop's definition then sets the gap before the
 * next one.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.Side;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;

/** Releases queued troops onto the lane, one per spawn gap. */
final class Spawner {

    private Spawner() {
    }

    static void step(MatchState s, long dt) {
        for (Side side : Side.values()) spawnFromQueue(s, side, dt);
    }

    private static void spawnFromQueue(MatchState s, Side side, long dt) {
        SideState ss = s.side(side);
        // The cooldown keeps falling while the queue is empty, so after an idle stretch the next
        // queued troop goes out at once.
        ss.tickSpawnCooldown(dt);
        if (ss.queue().isEmpty() || ss.spawnCooldownMs() > 0 || !s.canSpawnTroop(side)) return;

        TroopType type = ss.queue().poll();
        TroopDef def = s.config().troops().get(type);
        s.placeTroop(side, type, Arena.spawnX(side), false);
        ss.setSpawnCooldownMs(Modifiers.spawnGapMs(s, side, def));
    }
}
