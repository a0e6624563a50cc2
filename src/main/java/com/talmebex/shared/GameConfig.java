package com.talmebex.shared;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The whole balance set: every tunable value in one immutable data bag.
 */
public record GameConfig(Map<TroopType, TroopDef> troops,
                         Map<TowerType, TowerDef> towers,
                         Map<UpgradeType, UpgradeDef> upgrades,
                         Map<PowerType, PowerDef> powers,
                         Map<String, Double> settings,
                         List<DropEntry> drops) {

    /** Copies every map and list (immutable) and validates the drop table's coverage:
     * contiguous 1-100, no gaps or overlaps. */
    public GameConfig {
        // Map.copyOf throws on a null key or value, so a null entry fails at load.
        troops = Map.copyOf(troops);
        towers = Map.copyOf(towers);
        upgrades = Map.copyOf(upgrades);
        powers = Map.copyOf(powers);
        settings = Map.copyOf(settings);
        drops = List.copyOf(drops);
        // This checks the copy, so later changes to the caller's list can't undo the check.
        checkDropCoverage(drops);
    }

    /** A named setting; a missing key is an error. */
    public double setting(String key) {
        Double value = settings.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing setting: " + key);
        }
        return value;
    }

    /** The drop table must tile rolls 1..100 exactly once, in any order. */
    private static void checkDropCoverage(List<DropEntry> drops) {
        int next = 1;
        // Sorting by rollMin first lets the entries be listed in any order.
        for (DropEntry d : drops.stream()
                .sorted(Comparator.comparingInt(DropEntry::rollMin)).toList()) {
            // For example, 1-40 then 41-100 passes, while 1-40 then 40-100 and 1-40 then 42-100
            // both fail at roll 41.
            DefChecks.require(d.rollMin() == next,
                    "drop table has a gap or overlap at roll " + next);
            next = d.rollMax() + 1;
        }
        // An empty table leaves next at 1 and fails here.
        DefChecks.require(next == 101, "drop table must end at roll 100");
    }
}
