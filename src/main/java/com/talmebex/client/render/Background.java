package com.talmebex.client.render;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Optional;
import java.util.Random;

/**
 * The board behind the armies, drawn once and blitted every frame.
 *
 * <p>Deterministic on purpose: a seeded generator means the board looks the same from one session to
 * the next.
 */
public final class Background {

    private static final long SEED = 20261218L;

    private static final Color ROAD = new Color(0xD3B37C);
    private static final Color ROAD_EDGE = new Color(0xA9864F);
    private static final Color ROAD_SPECK = new Color(0xBF9C62);
    /**
     * The road is a 46 px band, from 14 px above LANE_Y to 32 px below it.
     */
    private static final int ROAD_TOP = ScreenLayout.LANE_Y - 14;
    private static final int ROAD_BOTTOM = ScreenLayout.LANE_Y + 32;

    private Background() {
    }

    /** @return an opaque TYPE_INT_RGB image the caller blits */
    public static BufferedImage build(int width, int height, Sprites sprites) {
        // TYPE_INT_RGB has no alpha. Every pixel is covered first, by grass or by the plain fill.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // All random draws below share this one generator. Adding, removing or reordering a draw
        // changes everything drawn after it. So does a missing asset that skips its draws.
        Random random = new Random(SEED);

        Optional<BufferedImage> grass = sprites.image(ArtMap.TILESET)
                .map(ArtMap::grassTile);
        if (grass.isPresent()) {
            // Tile the grass over the whole image.
            for (int y = 0; y < height; y += grass.get().getHeight()) {
                for (int x = 0; x < width; x += grass.get().getWidth()) {
                    g.drawImage(grass.get(), x, y, null);
                }
            }
        } else {
            g.setColor(Palette.GROUND);
            g.fillRect(0, 0, width, height);
        }

        // A dark band fading out downwards from the top of the battle area.
        int top = ScreenLayout.BATTLE.y;
        // The band's alpha goes from 130 at the top to 0 at 120 px down.
        g.setPaint(new GradientPaint(0, top, new Color(0, 40, 30, 130), 0, top + 120, new Color(0, 40, 30, 0)));
        g.fillRect(0, top, width, 120);

        trees(g, sprites, random, width, top);
        road(g, random, width);
        scatter(g, sprites, random, width);

        // A shade along the bottom edge of the battle area.
        int bottom = top + ScreenLayout.BATTLE.height;
        g.setPaint(new GradientPaint(0, bottom - 70, new Color(0, 0, 0, 0), 0, bottom, new Color(0, 0, 0, 90)));
        g.fillRect(0, bottom - 70, width, 70);

        g.dispose();
        return img;
    }

    /**
     * A belt of trees near the top of the battle area, each a random frame of the tree strip.
     */
    private static void trees(Graphics2D g, Sprites sprites, Random random, int width, int top) {
        Optional<SpriteStrip> strip = sprites.image(ArtMap.TREE)
                .map(t -> SpriteStrip.split(t, ArtMap.TREE_FRAME_W));
        if (strip.isEmpty()) {
            return;
        }
        // Two staggered rows at irregular spacing.
        for (int row = 0; row < 2; row++) {
            // Rows start at x = -20 and x = 14 and step 62 to 79 px. Running to width + 40 keeps
            // the right edge covered.
            for (int x = -20 + row * 34; x < width + 40; x += 62 + random.nextInt(18)) {
                BufferedImage tree = strip.get().frame(random.nextInt(strip.get().frameCount()));
                // A small random variation in size.
                double scale = 0.46 + random.nextDouble() * 0.12;
                SpriteDraw.standing(g, tree, x, top + 96 + row * 22 + random.nextInt(8), scale, false, 15);
            }
        }
    }

    private static void road(Graphics2D g, Random random, int width) {
        for (int x = 0; x < width; x += 6) {
            // The edges drift randomly so the road does not look mechanical.
            int up = random.nextInt(5);
            int down = random.nextInt(5);
            g.setColor(ROAD_EDGE);
            // Each 6 px column moves its top up 0 to 4 px and its bottom down 0 to 4 px. The edge
            // colour shows 3 px beyond the road on both sides.
            g.fillRect(x, ROAD_TOP - up - 3, 6, ROAD_BOTTOM - ROAD_TOP + up + down + 6);
            g.setColor(ROAD);
            g.fillRect(x, ROAD_TOP - up, 6, ROAD_BOTTOM - ROAD_TOP + up + down);
        }
        g.setColor(ROAD_SPECK);
        for (int i = 0; i < 260; i++) {
            int size = 2 + random.nextInt(3);
            // width must be positive and the band taller than 4 px, or nextInt throws. Specks land
            // 0 to 41 px below ROAD_TOP.
            g.fillRect(random.nextInt(width), ROAD_TOP + random.nextInt(ROAD_BOTTOM - ROAD_TOP - 4), size * 2, size);
        }
    }

    /** Bushes, rocks, sheep and gold scattered below the road. */
    private static void scatter(Graphics2D g, Sprites sprites, Random random, int width) {
        int low = ROAD_BOTTOM + 34;
        // high must exceed low, or nextInt(high - low) throws.
        int high = ScreenLayout.BATTLE.y + ScreenLayout.BATTLE.height - 4;
        Optional<SpriteStrip> bush = sprites.strip(ArtMap.BUSH);
        Optional<SpriteStrip> sheep = sprites.strip(ArtMap.SHEEP);
        for (int x = 30; x < width; x += 70 + random.nextInt(90)) {
            // The lambdas need an effectively final copy of the loop variable.
            int at = x;
            int y = low + random.nextInt(high - low);
            // kind 0 to 3 is a bush, 4 to 6 a rock, 7 and 8 a sheep, and 9 gold: 40, 30, 20 and 10
            // percent.
            int kind = random.nextInt(10);
            // A missing bush falls through to a rock, a missing sheep to gold.
            if (kind < 4 && bush.isPresent()) {
                SpriteDraw.standing(g, bush.get().frame(0), x, y, 0.6, random.nextBoolean(), 49);
            } else if (kind < 7) {
                sprites.image(ArtMap.rock(1 + random.nextInt(4)))
                        .ifPresent(rock -> SpriteDraw.standing(g, rock, at, y, 0.6, false, 8));
            } else if (kind < 9 && sheep.isPresent()) {
                SpriteDraw.standing(g, sheep.get().frame(0), x, y, 0.55, random.nextBoolean(), 44);
            } else {
                sprites.image(ArtMap.GOLD_STONE)
                        .ifPresent(gold -> SpriteDraw.standing(g, gold, at, y, 0.5, false, 40));
            }
        }
    }
}
