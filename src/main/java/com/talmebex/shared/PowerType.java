/*
 * Lists the battle powers; SnapshotCodec writes and reads each one by its constant name.
 */
package com.talmebex.shared;

/** Battle powers. */
public enum PowerType {
    RALLY,
    VOLLEY,
    REPAIR,
    TAR,
    STREAK_SHIELD,
    METEOR
}
