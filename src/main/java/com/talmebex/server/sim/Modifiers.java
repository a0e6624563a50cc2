package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.StatusEffectType;
import com.talmebex.shared.TowerDef;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

/**
 * Turns the upgrade levels into the factors and flat bonuses combat and spawning apply.
 *
 * <p>Every multiplier is {@code 1 + level × value_per_level}: level 0 is the base game, level 3 is
 * base + 3×value.
 */
final class Modifiers {
    private Modifiers() {}

    /** {@code level × value_per_level} for one upgrade, or 0 at level 0. */
    private static double levelBonus(MatchState s, Side side, UpgradeType type) {
        int level = s.upgradeLevel(side, type);
        // Level 0 gives 0, so every factor built from this is exactly 1.
        return level * s.config().upgrades().get(type).valuePerLevel();
    }

    // --- spawn-time snapshots ------------------------------------------------------------------

    static int troopMaxHp(MatchState s, Side side, TroopDef def) {
        // Hp 100 at ARMORY level 2 with 0.1 per level gives round(120.0) = 120.
        return (int) Math.round(def.hp() * (1 + levelBonus(s, side, UpgradeType.ARMORY)));
    }

    static int buildingMaxHp(MatchState s, Side side, int baseHp) {
        return (int) Math.round(baseHp * (1 + levelBonus(s, side, UpgradeType.MASONRY)));
    }

    /** Damage multiplier: blacksmith levels and Rally — 1 with neither. */
    static double damageFactor(MatchState s, Side side) {
        // Blacksmith and Rally multiply: 1.2 × 1.5 = 1.8.
        double factor = 1 + levelBonus(s, side, UpgradeType.BLACKSMITH);
        if (s.isPowerActive(side, PowerType.RALLY)) {
            factor *= 1 + s.config().powers().get(PowerType.RALLY).value();
        }
        return factor;
    }

    /**
     * Per-tick movement multiplier for one troop: Rally, its own {@code slow}, and the *enemy's* tar
     * when it stands on their half. Re-checked every tick because all three change underfoot.
     */
    static double speedFactor(MatchState s, Troop troop) {
        Side side = troop.side();
        Side enemy = side.opponent();
        double factor = 1;
        if (s.isPowerActive(side, PowerType.RALLY)) {
            factor *= 1 + s.config().powers().get(PowerType.RALLY).value();
        }
        if (troop.hasEffect(StatusEffectType.SLOW)) {
            // slow_percent is a percentage (30 gives × 0.7), while the power values here are
            // fractions.
            factor *= 1 - s.config().setting("slow_percent") / 100.0;
        }
        if (s.isPowerActive(enemy, PowerType.TAR)
                && Arena.onHalf(enemy, troop.x())) {
            factor *= 1 - s.config().powers().get(PowerType.TAR).value();
        }
        return factor;
    }

    static long spawnGapMs(MatchState s, Side side, TroopDef def) {
        // Scales the gap itself: 2000 ms at level 2 with -0.1 per level gives 1600 ms.
        return Math.round(def.spawnGapMs() * (1 + levelBonus(s, side, UpgradeType.DRILL_YARD)));
    }

    static double troopRange(MatchState s, Side side, TroopDef def) {
        // FLETCHING extends range only for archers.
        if (def.id() != TroopType.ARCHER) return def.rangeUnits();
        return def.rangeUnits() * (1 + levelBonus(s, side, UpgradeType.FLETCHING));
    }

    static double towerRange(MatchState s, Side side, TowerDef def) {
        // Only these three tower types get FLETCHING range; the rest keep their base range.
        boolean ranged = def.id() == TowerType.ARROW_TOWER
                || def.id() == TowerType.BALLISTA
                || def.id() == TowerType.WINDLASS;
        if (!ranged) return def.rangeUnits();
        return def.rangeUnits() * (1 + levelBonus(s, side, UpgradeType.FLETCHING));
    }

    /** Flat gold per second from the side's Gold Farms at their current level (level 0: none). */
    static long farmsIncomePerSecond(MatchState s, Side side) {
        int level = s.upgradeLevel(side, UpgradeType.FARMS);
        if (level == 0) return 0;
        // Each level reads its own key, so level 2 reads farms_income_l2.
        return (long) s.config().setting("farms_income_l" + level);
    }
}
