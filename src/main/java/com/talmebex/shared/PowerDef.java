package com.talmebex.shared;

/**
 * A power definition: cost, cooldown, duration and effect value.
 */
public record PowerDef(PowerType id, String name, int cost, long cooldownMs, long durationMs, boolean oncePerMatch,
        double value, String description) {

    public PowerDef {
        // Cost must be above zero here, while troops and buildings may cost 0.
        DefChecks.require(cost > 0, id + ": cost must be positive");
        // A duration of zero is allowed.
        DefChecks.require(durationMs >= 0, id + ": duration must not be negative");
        // A once-per-match power has no cooldown; every other power must have one.
        DefChecks.require(oncePerMatch ? cooldownMs == 0 : cooldownMs > 0,
                id + ": a oncePerMatch power has no cooldown; every other power needs one");
    }
}
