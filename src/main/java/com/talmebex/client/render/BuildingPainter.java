/*
 * Paints the field's structures each frame from a Frame's snapshot: the free build slots of both
 * sides, both castles with health-dependent fires and hp bars, and every BUILDING entity as a
 * tower body or a wall of rocks. Missing sprites fall back to plain shapes, so nothing is skipped
 * when art fails to load. It keeps its own Camera over the BATTLE rectangle. Its static helpers
 * take a camera as a parameter, so other classes such as BattleFx can place effects at the same
 * castle and ground positions.
 */
package com.talmebex.client.render;

import com.talmebex.client.Catalog;
import com.talmebex.shared.Arena;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.EntityView;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.TowerType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The battlefield's architecture: the two castles (with damage fire), the
 * free build slots of both sides, and the towers standing on them.
 *
 * <p>Free slots are drawn as shadows for both teams; the slots of the side
 * that is building are highlighted with a pulsing ring and a "+".
 */
public final class BuildingPainter {

    /**
     * Size of the box around a slot that slotUnder tests pixels against.
     */
    public static final int BUILDING_W = 64;
    public static final int BUILDING_H = 128;
    /** Bases sit slightly above the lane line, which is the ground. */
    public static final int GROUND_Y = ScreenLayout.LANE_Y - 8;

    /** Draw scale of the castle sprite. */
    private static final double CASTLE_SCALE = 0.56;
    /**
     * Castle centres sit this many pixels inside each end of the field's screen strip.
     */
    private static final int CASTLE_INSET = 74;

    private static final Color SLOT = new Color(0, 0, 0, 55);
    private static final Color FUMES = new Color(0x8BE05A);

    private final Sprites sprites;
    private final Camera camera = new Camera(ScreenLayout.BATTLE.x, ScreenLayout.BATTLE.width);

    public BuildingPainter(Sprites sprites) {
        this.sprites = sprites;
    }

    /**
     * Slot shadows are painted first, then castles, then buildings, so towers cover anything
     * beneath them.
     */
    public void draw(Graphics2D g, Frame frame, Side buildSide, long nowMs) {
        Snapshot snapshot = frame.snapshot();
        drawSlots(g, snapshot, buildSide, nowMs);
        drawCastle(g, Side.A, snapshot.castleAHp(), snapshot.castleAMax(), nowMs);
        drawCastle(g, Side.B, snapshot.castleBHp(), snapshot.castleBMax(), nowMs);
        for (EntityView entity : snapshot.entities()) {
            if (entity.kind() == EntityKind.BUILDING) drawBuilding(g, entity, nowMs);
        }
    }

    // -- slots -----------------------------------------------------------------

    private void drawSlots(Graphics2D g, Snapshot snapshot, Side buildSide, long nowMs) {
        for (Side side : Side.values()) {
            Set<Integer> taken = occupiedSlots(snapshot, side);
            for (int slot = 0; slot < Arena.slotCount(); slot++) {
                // Occupied slots get no shadow; every free slot of both sides does, and only the
                // building side's free slots get the ring and "+".
                if (taken.contains(slot)) continue;
                int cx = (int) Math.round(camera.screenX(Arena.slotX(side, slot)));
                g.setColor(SLOT);
                g.fillOval(cx - 30, GROUND_Y - 12, 60, 22);
                if (side == buildSide) {
                    // Alpha swings between 20 and 220 over about 1.13 s, since the sine period is
                    // 2π × 180 ms.
                    int alpha = 120 + (int) (100 * Math.sin(nowMs / 180.0));
                    g.setColor(new Color(0xFF, 0xD2, 0x3F, Math.max(0, alpha)));
                    g.setStroke(new BasicStroke(3));
                    g.drawOval(cx - 30, GROUND_Y - 12, 60, 22);
                    g.setStroke(new BasicStroke(1));
                    Theme.centered(g, "+", cx, GROUND_Y + 6, Theme.font(22), Theme.GOLD);
                }
            }
        }
    }

    /** @return the slot index under a pixel position, or {@code -1} */
    public static int slotUnder(Camera camera, Side side, int x, int y) {
        // The hit box spans 32 px either side of the slot centre and from 128 px above the ground
        // to 22 px below it; the first slot that matches wins.
        for (int slot = 0; slot < Arena.slotCount(); slot++) {
            int cx = (int) Math.round(camera.screenX(Arena.slotX(side, slot)));
            if (Math.abs(x - cx) <= BUILDING_W / 2 && y >= GROUND_Y - BUILDING_H
                    && y <= GROUND_Y + 22) {
                return slot;
            }
        }
        return -1;
    }

    public static Set<Integer> occupiedSlots(Snapshot snapshot, Side side) {
        // Each building's x is mapped back to a slot index by Arena.slotAt, and the Set merges any
        // duplicates.
        return snapshot.entities().stream()
                .filter(e -> e.kind() == EntityKind.BUILDING && e.side() == side)
                .map(e -> Arena.slotAt(side, e.x()))
                .collect(Collectors.toSet());
    }

    // -- castles ---------------------------------------------------------------

    /** Screen x of a castle's centre. */
    public static double castleCenterX(Camera camera, Side side) {
        return side == Side.A
                ? camera.screenX(0) + CASTLE_INSET
                : camera.screenX(Arena.LENGTH) - CASTLE_INSET;
    }

    private void drawCastle(Graphics2D g, Side side, int hp, int maxHp, long nowMs) {
        double cx = castleCenterX(camera, side);
        // Castle art is chosen per side; without it a plain 88×96 block in the side's palette
        // colour stands in.
        Optional<BufferedImage> art = sprites.image(ArtMap.buildingPath(side, "Castle.png"));
        if (art.isPresent()) {
            SpriteDraw.standing(g, art.get(), cx, GROUND_Y + 6, CASTLE_SCALE, false, 7);
        } else {
            g.setColor(Palette.of(side));
            g.fillRect((int) cx - 44, GROUND_Y - 90, 88, 96);
        }

        // More fires burn as the castle loses health.
        double health = maxHp <= 0 ? 0 : (double) hp / maxHp;
        if (health < 0.60) drawFire(g, cx - 18, GROUND_Y - 62, 1.6, nowMs);
        if (health < 0.30) {
            // The extra time offsets keep the three fires out of step with one another.
            drawFire(g, cx + 30, GROUND_Y - 78, 2.0, nowMs + 300);
            drawFire(g, cx - 46, GROUND_Y - 40, 1.4, nowMs + 600);
        }
        HpBar.draw(g, cx, GROUND_Y - 128, 96, hp, maxHp);
    }

    private void drawFire(Graphics2D g, double x, double baseY, double scale, long nowMs) {
        // Without the fire strip, a small orange oval is drawn in place of each flame.
        Optional<SpriteStrip> fire = sprites.strip(ArtMap.FIRE);
        if (fire.isPresent()) {
            // The last three frames of the strip are left out of the loop.
            int index = Animator.frameIndex(nowMs, 12, fire.get().frameCount() - 3);
            SpriteDraw.standing(g, fire.get().frame(index), x, baseY, scale, false, 0);
        } else {
            g.setColor(new Color(0xFF8A2A));
            g.fillOval((int) x - 5, (int) baseY - 14, 10, 14);
        }
    }

    // -- towers ----------------------------------------------------------------

    private void drawBuilding(Graphics2D g, EntityView building, long nowMs) {
        // The entity's type string must name a TowerType, or valueOf throws.
        TowerType type = TowerType.valueOf(building.type());
        int cx = (int) Math.round(camera.screenX(building.x()));
        // Both paths return the y of the building's top, which places the rooftop effect, the name
        // and the hp bar.
        int top = type == TowerType.WALL ? drawWall(g, cx) : drawBody(g, building.side(), type, cx);

        // Rooftop effects: a lit pot, a bubbling cauldron; flames on a badly damaged building.
        if (type == TowerType.FIRE_POT) {
            // Offsetting time by id × 131 keeps buildings of the same type from animating in step.
            drawFire(g, cx, top + 30, 1.5, nowMs + building.id() * 131);
        } else if (type == TowerType.CAULDRON) {
            drawFumes(g, cx, top + 10, nowMs + building.id() * 131);
        }
        // Damage flames appear below 35% of maximum hp, for example 34 of 100.
        if (building.hp() < building.maxHp() * 0.35) {
            drawFire(g, cx + 12, GROUND_Y - 30, 1.2, nowMs + building.id() * 71);
        }

        Theme.centered(g, shortName(type), cx, top - 10, Theme.font(11), Theme.TEXT);
        HpBar.draw(g, cx, top - 6, 46, building.hp(), building.maxHp());
    }

    private int drawBody(Graphics2D g, Side side, TowerType type, int cx) {
        ArtMap.BuildingArt art = ArtMap.building(type);
        Optional<BufferedImage> image = sprites.image(ArtMap.buildingPath(side, art.file()));
        if (image.isPresent()) {
            SpriteDraw.standing(g, image.get(), cx, GROUND_Y, art.scale(), false, art.footFromBottom());
            // The top lies 44 px below the image's top edge, measured above the foot and scaled;
            // an image 200 px high with foot 10 at scale 0.5 gives (200 - 10 - 44) × 0.5 = 73, so
            // GROUND_Y - 73.
            return GROUND_Y - (int) ((image.get().getHeight()
                    - art.footFromBottom() - 44) * art.scale());
        }
        g.setColor(Palette.of(side));
        g.fillRect(cx - 32 + 6, GROUND_Y - 84, 52, 84);
        return GROUND_Y - 84;
    }

    private int drawWall(Graphics2D g, int cx) {
        boolean drawn = false;
        // Each row is an x offset, a y offset and a rock index; the grey block is drawn only when
        // none of the rocks load.
        int[][] stones = {{-16, -18, 4}, {14, -18, 2}, {-22, 0, 3}, {0, 2, 4}, {22, 0, 1}};
        for (int[] stone : stones) {
            Optional<BufferedImage> rock = sprites.image(ArtMap.rock(stone[2]));
            if (rock.isPresent()) {
                SpriteDraw.standing(g, rock.get(), cx + stone[0], GROUND_Y + 6 + stone[1],
                        0.85, false, 8);
                drawn = true;
            }
        }
        if (!drawn) {
            g.setColor(new Color(0x8A8F94));
            g.fillRect(cx - 32, GROUND_Y - 44, 64, 50);
        }
        return GROUND_Y - 52;
    }

    private static void drawFumes(Graphics2D g, int cx, int topY, long nowMs) {
        for (int i = 0; i < 4; i++) {
            // Each of four bubbles cycles over 900 ms, a quarter cycle apart, growing from 5 to 11
            // px, fading from alpha 200 to 0 and rising 26 px.
            double phase = (nowMs / 900.0 + i * 0.25) % 1.0;
            int size = 5 + (int) (6 * phase);
            int alpha = (int) (200 * (1 - phase));
            g.setColor(new Color(FUMES.getRed(), FUMES.getGreen(), FUMES.getBlue(), alpha));
            g.fillOval(cx - 12 + i * 7 - size / 2, topY - (int) (26 * phase), size, size);
        }
    }

    /**
     * ARROW_TOWER is always labelled "Archers"; other towers show their catalog name with any "
     * Tower" removed.
     */
    static String shortName(TowerType type) {
        String name = Catalog.CONFIG.towers().get(type).name();
        return type == TowerType.ARROW_TOWER ? "Archers" : name.replace(" Tower", "");
    }
}
