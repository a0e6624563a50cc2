/*
 * Fixed colours for the two sides, the ground, health bars and HUD text, plus of, which picks a
 * side's colour.
 */
package com.talmebex.client.render;

import com.talmebex.shared.Side;

import java.awt.Color;

/**
 * The game's colours.
 */
public final class Palette {

    private Palette() {}

    public static final Color BLUE = new Color(0x3A6EA5);
    public static final Color RED = new Color(0xB5443B);

    public static final Color GROUND = new Color(0x6B8F47);
    public static final Color DIRT = new Color(0x9C7A4E);

    public static final Color HP_BACK = new Color(0x2A2A2A);
    public static final Color HP_GOOD = new Color(0x4CAF50);
    public static final Color HP_LOW = new Color(0xE53935);

    public static final Color TEXT = new Color(0xF2EBD9);
    public static final Color GOLD = new Color(0xE8B33A);

    /** A side's colour - blue for A, red for B. */
    public static Color of(Side side) {
        // Only Side.A gets blue; any other value, null included, falls through to red.
        return side == Side.A ? BLUE : RED;
    }
}
