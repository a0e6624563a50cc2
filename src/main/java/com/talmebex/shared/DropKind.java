package com.talmebex.shared;

/** The outcome kinds of a drop roll. */
public enum DropKind {
    /**
     * Every roll must map to a kind, so "no drop" is a row of its own.
     */
    NOTHING,
    GOLD,
    CHEST,
    RELIC,
    MILITIA,
    BOLT,
    CRATE
}
