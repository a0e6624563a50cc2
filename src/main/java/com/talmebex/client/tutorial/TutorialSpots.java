package com.talmebex.client.tutorial;

import com.talmebex.client.ClientMain;
import com.talmebex.client.render.BuildingPainter;
import com.talmebex.client.render.Camera;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.screens.ShopBar;
import com.talmebex.shared.Arena;
import com.talmebex.shared.Side;

import java.awt.Rectangle;
import java.util.List;

/**
 * Where things on the battle screen are, as pixel rectangles, so the lesson can put a box around
 * what its text refers to. Every rectangle is clamped to the screen. Nothing here draws, it only
 * measures.
 */
final class TutorialSpots {
    private static final Camera CAMERA = new Camera(ScreenLayout.BATTLE.x, ScreenLayout.BATTLE.width);
    private static final int CLOCK_HALF = 125;

    private TutorialSpots() {}

    /** Spot to pixel rectangles, clamped to the screen; may be empty. */
    static List<Rectangle> of(TutorialStep.Spot spot) {
        // -1 matches no tab, so tab spots box the tab itself rather than its items.
        return of(spot, -1);
    }

    /** @param openTab the shop tab currently on screen, or -1. */
    static List<Rectangle> of(TutorialStep.Spot spot, int openTab) {
        // The same size as the tutorial panel. A box fully off screen intersects to a rectangle
        // with negative width or height.
        Rectangle window = new Rectangle(0, 0, ClientMain.WIDTH, ClientMain.HEIGHT);
        return raw(spot, openTab).stream().map(window::intersection).toList();
    }

    private static List<Rectangle> raw(TutorialStep.Spot spot, int openTab) {
        return switch (spot) {
            case NONE -> List.of();
            case CASTLES -> List.of(castle(Side.A), castle(Side.B));
            case CASTLES_HUD -> List.of(castle(Side.A), castle(Side.B),
                    new Rectangle(0, 0, ScreenLayout.HUD.width, ScreenLayout.HUD.height + 2));
            case HUD -> List.of(new Rectangle(0, 0, ScreenLayout.HUD.width, ScreenLayout.HUD.height + 2));
            case CLOCK -> List.of(new Rectangle(ScreenLayout.HUD.width / 2 - CLOCK_HALF, 0, CLOCK_HALF * 2,
                    ScreenLayout.HUD.height));
            case GOLD -> List.of(new Rectangle(ScreenLayout.SHOP.x + 14, ScreenLayout.SHOP.y + 4,
                    ScreenLayout.SHOP.width - 28, 50));
            case MINIGAME -> List.of(inset(ScreenLayout.MINIGAME));
            case SHOP -> List.of(inset(ScreenLayout.SHOP));
            // Tabs 0 to 3 and items 0 to 7 are joined into one box.
            case SHOP_TABS -> List.of(span(ShopBar.tabBounds(0), ShopBar.tabBounds(3), 6));
            case SHOP_ITEMS -> List.of(span(ShopBar.itemBounds(0), ShopBar.itemBounds(7), 6));
            case MY_SLOTS -> List.of(slots());
            case TAB_TROOPS -> List.of(tabOrCards(0, openTab));
            case TAB_TOWERS -> List.of(tabOrCards(1, openTab));
            case TAB_TOWERS_SLOTS -> List.of(tabOrCards(1, openTab), slots());
            case TAB_UPGRADES -> List.of(tabOrCards(2, openTab));
            case TAB_POWERS -> List.of(tabOrCards(3, openTab));
            case MY_HALF -> List.of(new Rectangle(ScreenLayout.BATTLE.x, ScreenLayout.BATTLE.y,
                    (int) CAMERA.screenX(Arena.MIDLINE), ScreenLayout.BATTLE.height));
        };
    }

    private static Rectangle castle(Side side) {
        int cx = (int) BuildingPainter.castleCenterX(CAMERA, side);
        // The castle box is 150 wide, reaching 150 above the ground line and 40 below it: 190 tall
        // in all.
        int half = 75;
        return new Rectangle(cx - half, BuildingPainter.GROUND_Y - 150,
                half * 2, 150 + 40);
    }

    /** My build slots, as a box hugging the slot row. */
    private static Rectangle slots() {
        // The row of slot centres is widened by 32 + 8 pixels on each end.
        int left = (int) CAMERA.screenX(Arena.slotX(Side.A, 0))
                - BuildingPainter.BUILDING_W / 2 - 8;
        int right = (int) CAMERA.screenX(Arena.slotX(Side.A, Arena.slotCount() - 1))
                + BuildingPainter.BUILDING_W / 2 + 8;
        // The top sits 108 above the ground line, so the box is 108 + 28 = 136 tall.
        int top = BuildingPainter.GROUND_Y - BuildingPainter.BUILDING_H + 20;
        return new Rectangle(left, top, right - left,
                BuildingPainter.GROUND_Y + 28 - top);
    }

    /** The tab's items if the tab is open, otherwise the tab itself. */
    private static Rectangle tabOrCards(int tab, int open) {
        return open == tab ? span(ShopBar.itemBounds(0), ShopBar.itemBounds(7), 6)
                : span(ShopBar.tabBounds(tab), ShopBar.tabBounds(tab), 4);
    }

    /** A box a few pixels inside the given one. */
    private static Rectangle inset(Rectangle r) {
        // For example, a 400x200 box becomes 392x188, moved 4 right and 6 down.
        return new Rectangle(r.x + 4, r.y + 6, r.width - 8, r.height - 12);
    }

    /** The box that holds two boxes, grown by the padding. */
    private static Rectangle span(Rectangle first, Rectangle last, int pad) {
        Rectangle all = first.union(last);
        // grow() adds the padding on every side, so the width and height gain 2 * pad.
        all.grow(pad, pad);
        return all;
    }
}
