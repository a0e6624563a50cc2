/*
 * Advances a match by one tick in a fixed order: expiries first, then passive income, spawning,
 * tower fire, troop actions and removal of the dead, and last the end check. The end check settles
 * a pending meteor before it looks at castle health, and once the match has ended further steps do
 * nothing.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.Side;

/** Advances the whole lane by one tick, in a fixed order. */
public final class Simulation {

    private Simulation() {
    }

    public static void step(MatchState s, long dtMs) {
        if (s.isEnded()) return;
        s.beginTick(dtMs);
        s.expireSequences();
        s.items().expire(s);

        for (Side side : Side.values()) Economy.payPassiveIncome(s, side, dtMs);
        Spawner.step(s, dtMs);
        Combat.towersAct(s, dtMs);
        Combat.troopsAct(s, dtMs);
        s.removeDead();

        resolveEnd(s, dtMs);
    }

    private static void resolveEnd(MatchState s, long dtMs) {
        MeteorFall meteor = s.meteorFall();
        if (meteor != null) {
            meteor.advance(dtMs);
            // A landed meteor wins for its buyer whatever the castles' health; returning here
            // skips the castle check below.
            if (meteor.hasLanded()) {
                s.tellBoth(Message.of(MessageType.EVENT, "METEOR_IMPACT", meteor.buyer().opponent().name()));
                s.castle(meteor.buyer().opponent()).damage(Integer.MAX_VALUE);
                s.endMatch(meteor.buyer(), EndReason.METEOR);
                return;
            }
            // Checked only when the meteor has not landed, so the buyer loses even if the
            // opponent's castle also fell this tick.
            if (s.castle(meteor.buyer()).isDead()) {   // the buyer's castle fell before the meteor landed
                s.clearMeteor();
                s.endMatch(meteor.buyer().opponent(), EndReason.CASTLE);
                return;
            }
        }

        boolean aDead = s.castle(Side.A).isDead();
        boolean bDead = s.castle(Side.B).isDead();
        // Both castles falling in the same tick ends the match with no winner.
        if (aDead && bDead) {
            s.endMatch(null, EndReason.CASTLE);
        } else if (aDead) {
            s.endMatch(Side.B, EndReason.CASTLE);
        } else if (bDead) {
            s.endMatch(Side.A, EndReason.CASTLE);
        }
    }
}
