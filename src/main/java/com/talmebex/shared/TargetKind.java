package com.talmebex.shared;

/** What a tower is allowed to shoot. */
public enum TargetKind {
    /**
     * TowerDef treats every value except NONE as attacking, so these three need a range and a fire
     * time.
     */
    GROUND,
    AIR,
    BOTH,
    /** Does not attack at all. */
    NONE
}
