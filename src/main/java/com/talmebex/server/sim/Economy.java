package com.talmebex.server.sim;

import com.talmebex.shared.GameConfig;
import com.talmebex.shared.Side;

/**
 * All gold flows. Gold is awarded straight into the side's state; overtime multiplies it by
 * {@code overtime_multiplier}.
 */
final class Economy {
    private Economy() {}

    /** Passive income from built Gold Farms, paid for every whole second that has accumulated. */
    static void payPassiveIncome(MatchState s, Side side, long dtMs) {
        long seconds = s.side(side).takeWholeSeconds(dtMs);
        if (seconds <= 0) return;
        long incomePerSecond = Modifiers.farmsIncomePerSecond(s, side);
        if (incomePerSecond > 0) addGold(s, side, seconds * incomePerSecond);
    }

    /** Adds gold honouring the overtime multiplier. Internal sources only. */
    static void addGold(MatchState s, Side side, long amount) {
        if (amount <= 0) return;
        // The overtime multiplier is applied only here, so callers pass base amounts and must not
        // scale them again.
        s.side(side).addGold(amount * s.overtimeMultiplier());
    }

    /** A kill resolved to {@code killer}. Towers use the tower values. */
    static void onKill(MatchState s, Entity killed, Side killer) {
        if (killed instanceof Troop t) {
            rollKillReward(s, killer, t, t.def().cost(), "troop_kill_drop_chance", "troop_kill_drop_percent");
        } else if (killed instanceof Tower t) {
            rollKillReward(s, killer, t, t.def().cost(), "tower_kill_drop_chance", "tower_kill_drop_percent");
        }
    }

    private static void rollKillReward(MatchState s, Side killer, Entity killed, int cost,
            String chanceKey, String percentKey) {
        // nextInt(100) is 0 to 99, so a chance of 30 pays on 30 rolls in 100; 0 never pays and 100
        // or more always pays.
        if (s.rng().nextInt(100) >= s.config().setting(chanceKey)) return;
        // Truncated toward zero: a cost of 45 at 10 percent gives 4.
        long reward = (long) (cost * s.config().setting(percentKey) / 100.0);
        addGold(s, killer, reward);
        // Shown with the multiplier so the number matches what addGold credited.
        s.show(killer, "DROP", killed.x(), reward * s.overtimeMultiplier());
    }

    /** Gold for a finished sequence: base × length, scaled by the streak multiplier. */
    static long sequenceGold(GameConfig c, int length, int streak) {
        // Step 0.1, streak 3, cap 1.5 gives 1.3; base 5 and length 4 give round(26.0) = 26.
        double multiplier = Math.min(1.0 + c.setting("streak_multiplier_step") * streak,
                c.setting("streak_multiplier_cap"));
        return Math.round(c.setting("minigame_base_gold") * length * multiplier);
    }

    /** Sequence length at a streak: the start length, +1 every two wins, capped. */
    static int sequenceLength(GameConfig c, int streak) {
        // Integer halving: streaks 0 and 1 use the start length, 2 and 3 add one.
        return (int) Math.min(c.setting("sequence_length_start") + streak / 2,
                c.setting("sequence_length_cap"));
    }
}
