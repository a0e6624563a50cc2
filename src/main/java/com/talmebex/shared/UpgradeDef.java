package com.talmebex.shared;

import java.util.List;

/** A team upgrade definition, with one cost per level. */
public record UpgradeDef(UpgradeType id, String name, int maxLevel, List<Integer> costs,
                         double valuePerLevel, String description) {

    /** Validates the structural rules: a positive level cap and exactly one cost per level. */
    public UpgradeDef {
        DefChecks.require(maxLevel > 0, id + ": maxLevel must be positive");
        // The list is copied before the size check, so the checked list is the stored one; null
        // costs are rejected.
        costs = List.copyOf(costs);
        // For example, maxLevel 3 needs exactly three costs, such as 100, 200, 300.
        DefChecks.require(costs.size() == maxLevel, id + ": needs exactly one cost per level");
    }
}
