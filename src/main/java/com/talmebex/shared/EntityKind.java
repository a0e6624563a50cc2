package com.talmebex.shared;

/** Whether a snapshot entry is a marching troop or a building. */
public enum EntityKind {
    /**
     * On the wire, SnapshotCodec writes TROOP as T and BUILDING as W; a new kind needs a code
     * there.
     */
    TROOP,
    BUILDING
}
