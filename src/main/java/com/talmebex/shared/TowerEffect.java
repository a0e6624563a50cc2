package com.talmebex.shared;

/** Special behavior attached to a hit or to occupying a building slot. */
public enum TowerEffect {
    /**
     * Only SPAWN_MILITIA may set spawnEveryMs in TowerDef.
     */
    NONE,
    SLOW,
    POISON,
    SPAWN_MILITIA,
    BLOCK
}
