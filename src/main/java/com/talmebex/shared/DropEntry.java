package com.talmebex.shared;

/**
 * One row of the drop roll table: rolls {@code rollMin}..{@code rollMax}
 * (within 1..100) yield {@code kind} with the given {@code amount}.
 */
public record DropEntry(int rollMin, int rollMax, DropKind kind, int amount) {

    /** Validates the range and amount; the table-level checks live in
     * {@link GameConfig}, which sees all entries at once. */
    public DropEntry {
        // Both ends are inclusive, so 42-42 is one valid roll; a row covers rollMax - rollMin + 1
        // rolls.
        DefChecks.require(rollMin >= 1 && rollMax <= 100 && rollMin <= rollMax,
                "bad roll range " + rollMin + "-" + rollMax);
        // Zero is allowed.
        DefChecks.require(amount >= 0, "drop amount must not be negative");
    }
}
