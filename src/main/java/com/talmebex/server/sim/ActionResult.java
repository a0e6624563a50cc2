/*
 * Outcome codes the player command handlers return: OK, or why a command was refused.
 */
package com.talmebex.server.sim;

public enum ActionResult {
    OK,
    NOT_ENOUGH_GOLD,
    QUEUE_FULL,
    SLOT_TAKEN,
    INVALID_SLOT,
    NO_TOWER,
    MAX_LEVEL,
    ON_COOLDOWN,
    ALREADY_USED,
    MATCH_OVER,
    STALE_SEQUENCE,
    SEQUENCE_EXPIRED,
    NO_SUCH_ITEM,
    ITEM_EXPIRED
}
