/*
 * Draws every troop entity in a frame's snapshot within the battle area. draw filters out the
 * troops and orders them by a feet row derived from the id. drawTroop places each troop through
 * the camera and adds a ground shadow; for air movers it adds a hover offset and wings. It then
 * draws an animated sprite strip, or a flat box when the art is missing, and an hp bar when the
 * troop is damaged. feetY and chestY are static, so other code can aim at the same rows.
 */
package com.talmebex.client.render;

import com.talmebex.client.Catalog;
import com.talmebex.shared.EntityAction;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.EntityView;
import com.talmebex.shared.MovementType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Paints the troops on the field back to front, ordered by the row their
 * feet stand on.
 */
public final class TroopPainter {
    /** Troops spread over six depth rows, four px apart. */
    private static final int DEPTH_ROWS = 6;

    /**
     * The six rows span 20 px below LANE_Y + 4.
     */
    private static final int DEPTH_STEP = 4;

    /** How far above its ground row a flier hovers. */
    private static final int FLY_HEIGHT = 52;

    private static final Color SHADOW = new Color(0, 0, 0, 60);

    private final Sprites sprites;
    /**
     * Maps world x to screen x within the battle area's horizontal span.
     */
    private final Camera camera = new Camera(ScreenLayout.BATTLE.x, ScreenLayout.BATTLE.width);

    public TroopPainter(Sprites sprites) {
        this.sprites = sprites;
    }

    /**
     * Depth row keyed by id, so it stays constant across frames.
     */
    public static int feetY(long id) {
        // For example, id 13 is row 1, giving LANE_Y + 8; a negative id gives a negative remainder
        // and lands above the first row.
        return ScreenLayout.LANE_Y + 4 + (int) (id % DEPTH_ROWS) * DEPTH_STEP;
    }

    /** Chest height of a unit, raised for fliers. */
    public static int chestY(long id, boolean flying) {
        // A flying id 13 gives LANE_Y + 8 - 20 - 52 = LANE_Y - 64.
        return feetY(id) - 20 - (flying ? FLY_HEIGHT : 0);
    }

    public void draw(Graphics2D g, Frame frame, long nowMs) {
        List<EntityView> troops = new ArrayList<>();
        for (EntityView entity : frame.snapshot().entities()) {
            if (entity.kind() == EntityKind.TROOP) {
                troops.add(entity);
            }
        }
        // back-to-front by the feet row
        troops.sort(Comparator.comparingInt(e -> feetY(e.id())));
        for (EntityView entity : troops) {
            // List.sort is stable, so troops on the same row keep their snapshot order.
            drawTroop(g, entity, frame.x(entity), nowMs);
        }
    }

    private void drawTroop(Graphics2D g, EntityView entity, double x, long nowMs) {
        // A type name that is not a TroopType constant makes valueOf throw.
        TroopType type = TroopType.valueOf(entity.type());
        TroopDef def = Catalog.CONFIG.troops().get(type);
        boolean walking = entity.action() == EntityAction.WALK;
        boolean flying = def.movement() == MovementType.AIR;
        int cx = (int) Math.round(camera.screenX(x));
        int ground = feetY(entity.id());

        g.setColor(SHADOW);
        // The shadow always stays on the ground row, even for fliers.
        g.fillOval(cx - 13, ground - 5, 26, 9);

        // Fliers bob up to 5 px around their hover height, with the phase offset by id and a
        // period of about 1.6 s.
        int feet = flying ? ground - FLY_HEIGHT
                + (int) (5 * Math.sin(nowMs / 260.0 + entity.id())) : ground;
        ArtMap.UnitArt art = ArtMap.unit(type);
        // For example, id 3 runs 411 ms ahead of id 0.
        long clock = nowMs + entity.id() * 137; // desync animations between units
        Optional<BufferedImage> image = sprites
                .strip(ArtMap.unitPath(entity.side(), art, walking))
                .map(strip -> strip.frame(Animator.frameIndex(clock, art.fps(), strip.frameCount())));
        if (flying) {
            // Drawn before the body so the wings sit behind it, with shoulders 30 px above the
            // feet.
            drawWings(g, cx, feet - 30, Theme.of(entity.side()), clock);
        }
        if (image.isPresent()) {
            // The boolean argument is true only for side B.
            SpriteDraw.standing(g, image.get(), cx, feet, art.scale(), entity.side() == Side.B, art.footFromBottom());
        } else {
            g.setColor(Theme.of(entity.side()));
            // Without art, a 14 by 26 box in the side colour stands on the feet point.
            g.fillRoundRect(cx - 7, feet - 26, 14, 26, 6, 6);
        }
        if (entity.hp() < entity.maxHp()) {
            // The bar sits 96 * scale above the feet, so a scale of 0.5 puts it 48 px up.
            int top = feet - (int) (96 * art.scale());
            HpBar.draw(g, cx, top - 4, 26, entity.hp(), entity.maxHp());
        }
    }

    /** Procedural flapping wings drawn behind fliers. */
    private static void drawWings(Graphics2D g, int cx, int shoulderY, Color color, long clock) {
        // Beat period of about 346 ms, with the lift swinging between -14 and +14 px.
        double beat = Math.sin(clock / 55.0); // fast enough to read as flapping
        int lift = (int) (14 * beat);
        // side takes only -1 and +1, mirroring the same shape left and right of cx.
        for (int side = -1; side <= 1; side += 2) {
            Polygon wing = new Polygon(
                    new int[]{cx + side * 3, cx + side * 20, cx + side * 38, cx + side * 30, cx + side * 16},
                    new int[]{shoulderY + 4, shoulderY - 10 - lift, shoulderY - 4 - lift, shoulderY + 8, shoulderY + 12},
                    5);
            g.setColor(Theme.INK);
            g.fillPolygon(wing);
            // Shifting the ink copy up 2 px and refilling it in light leaves a 2 px ink edge along
            // the bottom.
            wing.translate(0, -2);
            g.setColor(new Color(0xF4EEDC));
            g.fillPolygon(wing);
            g.setColor(color);
            // A side-coloured inner feather that moves by half the lift.
            g.fillPolygon(new int[]{cx + side * 3, cx + side * 14, cx + side * 12},
                    new int[]{shoulderY + 2, shoulderY - 5 - lift / 2, shoulderY + 8}, 3);
        }
    }

}
