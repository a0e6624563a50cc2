/*
 * Plays a scripted two-minute match without any client: both sides buy farms, queue opening troops
 * and build one tower, then the loop steps the simulation in 50 ms ticks. Every ten seconds each
 * side buys another troop, side A uses Rally at second 60, one status line is printed per
 * simulated second, and the outcome is printed when the loop ends.
 */
package com.talmebex.server.sim;

import com.talmebex.server.db.SeedConfig;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

/** Runs the engine headless for two skirmishing sides and prints the state each second. */
public final class SimDemo {

    private static final long TICK_MS = 50;
    /**
     * 1000 / 50 gives 20 ticks per simulated second.
     */
    private static final long TICKS_PER_SECOND = 1000 / TICK_MS;
    private static final long TOTAL_SECONDS = 120;

    private static final TroopType[] CYCLE = {
            TroopType.MILITIA, TroopType.FOOTMAN, TroopType.ARCHER, TroopType.KNIGHT, TroopType.SCOUT
    };

    private SimDemo() {
    }

    public static void main(String[] args) {
        MatchState s = new MatchState(SeedConfig.get(), 2026L, 1000);
        s.buyUpgrade(Side.A, UpgradeType.FARMS);
        s.buyUpgrade(Side.B, UpgradeType.FARMS);

        s.buyTroop(Side.A, TroopType.FOOTMAN);
        s.buyTroop(Side.A, TroopType.FOOTMAN);
        s.buildTower(Side.A, 0, TowerType.ARROW_TOWER);

        s.buyTroop(Side.B, TroopType.MILITIA);
        s.buyTroop(Side.B, TroopType.MILITIA);
        s.buildTower(Side.B, 3, TowerType.FIRE_POT);

        long tick = 0;
        for (long second = 1; second <= TOTAL_SECONDS && !s.isEnded(); second++) {
            // Checking isEnded here as well stops the tick count at the tick that ended the match
            // instead of finishing the second.
            for (long i = 0; i < TICKS_PER_SECOND && !s.isEnded(); i++) {
                Simulation.step(s, TICK_MS);
                tick++;
            }
            if (second % 10 == 0) {
                // Picks troops by tens of seconds: at second 10, n is 1, so A buys FOOTMAN and B
                // buys KNIGHT; at second 50, n is 5, so A wraps to MILITIA and B gets ARCHER. The
                // offset of 2 keeps the two sides on different types each round.
                int n = (int) (second / 10);
                s.buyTroop(Side.A, CYCLE[n % CYCLE.length]);
                s.buyTroop(Side.B, CYCLE[(n + 2) % CYCLE.length]);
            }
            if (second == 60) s.usePower(Side.A, PowerType.RALLY);
            System.out.println(line(s, second));
        }
        System.out.println(outcome(s, tick));
    }

    private static String line(MatchState s, long second) {
        return String.format("t=%3ds  castle A %4d  castle B %4d  gold A %5d  gold B %5d  troops %2d/%2d",
                second, s.castle(Side.A).hp(), s.castle(Side.B).hp(),
                s.gold(Side.A), s.gold(Side.B), s.aliveTroops(Side.A), s.aliveTroops(Side.B));
    }

    private static String outcome(MatchState s, long tick) {
        // tick counts only the steps that actually ran, so it is below 2400 only when the match
        // ended early.
        if (!s.isEnded()) return "no winner after " + tick + " ticks";
        // A null winner means a draw, which the simulation reports when both castles fall in the
        // same tick.
        String who = s.winner() == null ? "draw" : "winner " + s.winner();
        return "match over at " + s.elapsedMs() + " ms: " + who + " (" + s.endReason() + ")";
    }
}
