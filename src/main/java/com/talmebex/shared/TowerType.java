/*
 * Lists the building types that key GameConfig's map of TowerDef entries.
 */
package com.talmebex.shared;

/** Building types. */
public enum TowerType {
    ARROW_TOWER,
    BALLISTA,
    FIRE_POT,
    BOLAS,
    WINDLASS,
    CAULDRON,
    BARRACKS,
    WALL
}
