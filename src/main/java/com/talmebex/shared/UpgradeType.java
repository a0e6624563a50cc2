/*
 * Lists the team upgrades; their declaration order sets the order of upgrade levels on the wire.
 */
package com.talmebex.shared;

/** Team-wide upgrades. */
public enum UpgradeType {
    FARMS,
    MASONRY,
    BLACKSMITH,
    ARMORY,
    FLETCHING,
    DRILL_YARD,
    CASTLE_WALLS
}
