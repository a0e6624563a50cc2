/*
 * Works out where a sprite's top-left corner goes for three kinds of placement, then draws the
 * image through one scale transform that can mirror it. standing, centered and fit each turn their
 * anchor into a top-left corner and a scale. They all pass to draw, which builds an
 * AffineTransform for that single drawImage call. The Graphics2D's own transform is never changed,
 * so callers need not save or restore it.
 */
package com.talmebex.client.render;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Places sprite images: standing on a ground line, centred on a point, or
 * fitted into a square box.
 *
 * <p>Each image is drawn through its own image-to-user transform, so the
 * Graphics transform and hints are left as the caller set them.
 */
public final class SpriteDraw {

    /**
     * Never instantiated; the class only holds static drawing helpers.
     */
    private SpriteDraw() {
    }

    /**
     * Centred horizontally on {@code x}, with the pixel row {@code footFromBottom} source pixels
     * above the image's bottom edge standing on {@code y}. {@code flip} mirrors it about {@code x}.
     */
    public static void standing(Graphics2D g, BufferedImage img, double x, double y, double scale,
                                boolean flip, int footFromBottom) {
        // The top is (height - foot) scaled pixels above y, so a foot of 0 puts the bottom on y.
        draw(g, img, x - img.getWidth() * scale / 2,
                y - (img.getHeight() - footFromBottom) * scale, scale, flip);
    }

    /** Scaled by {@code scale}, with its centre on {@code (x, y)}. */
    public static void centered(Graphics2D g, BufferedImage img, double x, double y, double scale) {
        // Example: a 40x20 image at scale 2 centred on (100, 100) gets its top-left at (60, 80)
        // and covers 80x40.
        draw(g, img, x - img.getWidth() * scale / 2, y - img.getHeight() * scale / 2, scale, false);
    }

    /**
     * Into the {@code size} by {@code size} box at {@code (x, y)}: the longer side fills the box,
     * the aspect ratio is kept and the image is centred.
     */
    public static void fit(Graphics2D g, BufferedImage img, int x, int y, int size) {
        // The longer side sets the scale. Example: a 64x32 image in a 48 box gives scale 0.75,
        // drawn at 48x24.
        double scale = (double) size / Math.max(img.getWidth(), img.getHeight());
        // The leftover space is split evenly. In the 64x32 example the horizontal offset is 0 and
        // the vertical offset is (48 - 24) / 2 = 12.
        draw(g, img, x + (size - img.getWidth() * scale) / 2,
                y + (size - img.getHeight() * scale) / 2, scale, false);
    }

    /** Draws the image scaled, its top-left corner at {@code (left, top)} either way round. */
    private static void draw(Graphics2D g, BufferedImage img, double left, double top,
                             double scale, boolean flip) {
        // A flipped image runs backwards from its right edge, so it covers the same box.
        double width = img.getWidth() * scale;
        // The matrix maps x to sx*x + tx. When flipped, sx is -scale and tx is left + width, so
        // source column 0 lands on the right edge. Example: width 10, scale 2, left 100 maps
        // column 0 to 120 and column 10 to 100, the same box as unflipped.
        AffineTransform at = new AffineTransform(flip ? -scale : scale, 0, 0, scale,
                flip ? left + width : left, top);
        // A BufferedImage is already fully loaded, so no ImageObserver is passed.
        g.drawImage(img, at, null);
    }
}
