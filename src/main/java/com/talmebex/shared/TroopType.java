/*
 * Lists the troop types that key GameConfig's map of TroopDef entries.
 */
package com.talmebex.shared;

/** Troop types. */
public enum TroopType {
    MILITIA,
    SCOUT,
    FOOTMAN,
    ARCHER,
    KNIGHT,
    GRIFFIN,
    RAM,
    SAPPER
}
