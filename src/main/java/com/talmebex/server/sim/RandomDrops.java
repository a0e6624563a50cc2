package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.DropEntry;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Side;
import com.talmebex.shared.TroopType;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * The random drop table, rolled from 1 to 100. GOLD, MILITIA and BOLT take effect immediately;
 * CHEST/CRATE/RELIC become claimables.
 */
final class RandomDrops {
    private RandomDrops() {}

    /** Rolls against the config's drop table and returns the entry under the needle. */
    static DropEntry roll(GameConfig config, SplittableRandom rng) {
        // Yields 1 to 100. Ranges are inclusive at both ends, and the first matching entry wins on
        // overlap.
        int roll = rng.nextInt(1, 101);
        for (DropEntry entry : config.drops()) {
            if (roll >= entry.rollMin() && roll <= entry.rollMax()) return entry;
        }
        // A gap in the table surfaces here at roll time.
        throw new IllegalStateException("drop table does not cover roll " + roll);
    }

    /** Pays out a rolled drop for {@code side}: GOLD/MILITIA/BOLT immediately, the rest as claimables. */
    static void apply(MatchState s, Side side, DropEntry drop) {
        switch (drop.kind()) {
            case GOLD -> {
                Economy.addGold(s, side, drop.amount());
                // Shown with the overtime multiplier so it matches the gold credited.
                s.show(side, "BONUS", "GOLD", drop.amount() * s.overtimeMultiplier());
            }
            case MILITIA -> {
                // At the troop cap the militia is lost and nothing is shown.
                if (s.canSpawnTroop(side)) {
                    s.placeTroop(side, TroopType.MILITIA, Arena.spawnX(side), false);
                    s.show(side, "BONUS", "MILITIA", 0);
                }
            }
            case BOLT -> lightning(s, side, drop.amount());
            case CHEST, RELIC, CRATE -> s.items().spawn(s, side, drop.kind());
            // Any other kind has no effect.
            default -> {
            }
        }
    }

    /** Lightning bolt: hits a random living enemy troop for {@code damage}. */
    private static void lightning(MatchState s, Side side, int damage) {
        List<Troop> enemies = new ArrayList<>();
        for (Troop troop : s.troops()) {
            // Targets are collected first, so the hit never changes the list being iterated.
            if (troop.side() != side && !troop.isDead()) enemies.add(troop);
        }
        // With no enemies the bolt is lost and no random number is drawn.
        if (enemies.isEmpty()) return;
        Troop struck = enemies.get(s.rng().nextInt(enemies.size()));
        s.show("LIGHTNING", struck.x());
        // The bolt's side is passed as the attacker.
        Combat.hit(s, struck, damage, side);
    }
}
