package com.talmebex.shared;

/** What an entity is doing this tick. */
public enum EntityAction {
    /** Moving along the line. */
    WALK,
    /** Striking a target this tick. */
    ATTACK,
    /** Standing still. */
    IDLE
}
