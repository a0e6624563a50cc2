package com.talmebex.client.render;

import java.awt.Rectangle;

/**
 * The four regions on screen. Everything that draws reads its region from here,
 * so moving a panel is one edit.
 */
public final class ScreenLayout {

    private ScreenLayout() {}

    /** Top strip: the HUD. */
    public static final Rectangle HUD = new Rectangle(0, 0, 1280, 80);

    /** The armies. */
    public static final Rectangle BATTLE = new Rectangle(0, 80, 1280, 390);

    /** Left half: the mini-game. */
    public static final Rectangle MINIGAME = new Rectangle(0, 470, 640, 250);

    /** Right half: the shop. */
    public static final Rectangle SHOP = new Rectangle(640, 470, 640, 250);

    /** The horizontal line everything walks along. */
    public static final int LANE_Y = BATTLE.y + BATTLE.height / 2 + 40;
}
