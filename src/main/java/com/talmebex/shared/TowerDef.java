package com.talmebex.shared;

/**
 * One building definition. Ranges are in game units. {@code spawnEveryMs} is
 * set only for SPAWN_MILITIA buildings; attacking buildings need a positive
 * range and fire time.
 */
public record TowerDef(TowerType id, String name, int cost, int hp, int damage, int rangeUnits, int fireMs,
                       int splashUnits, TargetKind targets, TowerEffect effect, int spawnEveryMs, String special) {

    /**
     * Validates the structural rules: cost must not be negative and hit points
     * must be positive; damage and splash must not be negative. An attacking
     * building ({@code targets} not NONE) needs a positive range and fire time;
     * a non-attacking one (NONE) must have zero damage, range, fire time and splash.
     * SPAWN_MILITIA needs {@code spawnEveryMs} > 0; no other effect may set it.
     */
    public TowerDef {
        // A cost of 0 is allowed. The effect is checked apart from targets, so a NONE-target
        // building may carry SPAWN_MILITIA or BLOCK.
        DefChecks.require(cost >= 0, id + ": cost must not be negative");
        DefChecks.require(hp > 0, id + ": hp must be positive");
        // Zero damage passes even for an attacking building.
        DefChecks.require(damage >= 0 && splashUnits >= 0, id + ": damage and splash must not be negative");
        if (targets != TargetKind.NONE) {
            DefChecks.require(rangeUnits > 0 && fireMs > 0, id + ": an attacking building needs a range and a fire time");
        } else {
            // For example, targets NONE with rangeUnits 100 fails here.
            DefChecks.require(damage == 0 && rangeUnits == 0 && fireMs == 0 && splashUnits == 0,
                    id + ": a non-attacking building must have no damage, range, fire time or splash");
        }
        // Comparing two booleans checks both directions: SPAWN_MILITIA with 0 fails, and any other
        // effect with 5000 fails.
        DefChecks.require((effect == TowerEffect.SPAWN_MILITIA) == (spawnEveryMs > 0),
                id + ": spawnEveryMs is set only for SPAWN_MILITIA buildings");
    }

    /**
     * This is the constructor's test, so when it is true, range and fire time are positive.
     */
    public boolean canAttack() {
        return targets != TargetKind.NONE;
    }
}
