package com.talmebex.shared;

/**
 * One troop definition. Ranges are in game units. Troops with
 * {@code explodesOnce} have {@code attackMs = 0}; all other troops have a
 * positive attack time.
 */
public record TroopDef(TroopType id, String name, int cost, int hp, int damage, int rangeUnits, int speed,
                       int attackMs, int spawnGapMs, boolean armored, MovementType movement, boolean explodesOnce,
                       String special) {

    /**
     * Validates this definition's structural rules: cost must not be negative;
     * hit points, damage, range, speed and spawn gap must be positive; an
     * {@code explodesOnce} troop needs {@code attackMs} of exactly 0, every
     * other troop needs {@code attackMs} > 0.
     */
    public TroopDef {
        // A cost of 0 is allowed.
        DefChecks.require(cost >= 0, id + ": cost must not be negative");
        DefChecks.require(hp > 0, id + ": hp must be positive");
        // Damage must be positive here, while TowerDef allows 0.
        DefChecks.require(damage > 0, id + ": damage must be positive");
        DefChecks.require(rangeUnits > 0, id + ": range must be positive");
        DefChecks.require(speed > 0, id + ": speed must be positive");
        DefChecks.require(spawnGapMs > 0, id + ": spawn gap must be positive");
        // For example, explodesOnce with attackMs 0 passes and with 500 fails; a troop without
        // explodesOnce fails with 0.
        DefChecks.require(explodesOnce ? attackMs == 0 : attackMs > 0,
                id + ": explodesOnce troops need attackMs 0; all other troops need attackMs above 0");
    }
}
