package com.talmebex.shared;

/**
 * Static facts about the arena: a 1000-unit line; castle A on the left
 * walks right to castle B on the right.
 */
public final class Arena {

    /** The whole line, in units. */
    public static final double LENGTH = 1000.0;

    /** Half a line: below it is A's half, at or above it is B's half. */
    public static final double MIDLINE = 500.0;

    /** Side A's four tower slots, from A's castle outward. */
    private static final double[] SLOTS_A = {150, 250, 350, 450};

    /** The same slots seen from B's side, from B's castle outward — mirrored at 500. */
    private static final double[] SLOTS_B = {850, 750, 650, 550};

    private Arena() {}

    /** X of a side's castle wall facing the line. */
    public static double castleEdge(Side side) {
        // The walls sit 40 units in from each end: A at 40, B at 960.
        return side == Side.A ? 40 : LENGTH - 40;
    }

    /** The X where that side's troops enter the line, just outside the wall. */
    public static double spawnX(Side side) {
        // Troops enter 10 units past their own wall: A at 50, B at 950.
        return side == Side.A ? 50 : LENGTH - 50;
    }

    public static int slotCount() {
        return SLOTS_A.length;
    }

    /** X of a slot seen from the given side's castle. */
    public static double slotX(Side side, int slot) {
        // The slot must be 0..3; any other index throws ArrayIndexOutOfBoundsException.
        return (side == Side.A ? SLOTS_A : SLOTS_B)[slot];
    }

    /** The direction a side's troops walk: +1 toward B's castle, -1 toward A's. */
    public static int direction(Side side) {
        return side == Side.A ? 1 : -1;
    }

    /** Slot index of this side at this X, or -1 if not on a slot. */
    public static int slotAt(Side side, double x) {
        for (int i = 0; i < slotCount(); i++) {
            // Within half a unit counts as on the slot, so for A, 349.6 matches slot 2 and 349.4
            // matches nothing.
            if (Math.abs(slotX(side, i) - x) < 0.5) return i;
        }
        return -1;
    }

    /**
     * True when this X lies on this side's half of the line. Side A owns X < 500;
     * side B owns X >= 500.
     */
    public static boolean onHalf(Side side, double x) {
        // X of exactly 500 belongs to B, so every X is on exactly one half.
        return side == Side.A ? x < MIDLINE : x >= MIDLINE;
    }
}
