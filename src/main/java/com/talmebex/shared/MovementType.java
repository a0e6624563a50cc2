package com.talmebex.shared;

/** How a unit moves along the line. */
public enum MovementType {
    /**
     * TroopDef carries this; what a tower may shoot is set separately by TargetKind.
     */
    GROUND,
    AIR,
    SIEGE
}
