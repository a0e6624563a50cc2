package com.talmebex.shared;

/** Troop status effects. */
public enum StatusEffectType {
    /**
     * This is a separate enum from TowerEffect, so its SLOW and POISON never equal TowerEffect's.
     */
    SLOW,
    POISON
}
