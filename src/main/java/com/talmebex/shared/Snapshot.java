package com.talmebex.shared;

import java.util.List;
import java.util.Map;

/**
 * The per-tick STATE snapshot. {@code myGold} and {@code myStreak} belong to
 * the receiving player; the rest is in A/B terms.
 */
public record Snapshot(long tick, long elapsedMs, boolean overtime, long myGold, int myStreak,
                       int castleAHp, int castleAMax, int castleBHp, int castleBMax,
                       List<EntityView> entities, Map<PowerType, Long> cooldowns,
                       Map<UpgradeType, Integer> upgradesA, Map<UpgradeType, Integer> upgradesB,
                       int queueA, int queueB, Map<PowerType, Long> activePowers, long goldenHourLeftMs) {

    public Snapshot {
        // The copies reject nulls and are immutable; Map.copyOf has no fixed iteration order,
        // which is why SnapshotCodec sorts keys.
        entities = List.copyOf(entities);
        cooldowns = Map.copyOf(cooldowns);
        upgradesA = Map.copyOf(upgradesA);
        upgradesB = Map.copyOf(upgradesB);
        activePowers = Map.copyOf(activePowers);
    }
}
