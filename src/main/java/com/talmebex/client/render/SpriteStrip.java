package com.talmebex.client.render;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal sprite sheet cut into equal-width frames.
 */
public final class SpriteStrip {

    private final List<BufferedImage> frames;

    private SpriteStrip(List<BufferedImage> frames) {
        this.frames = frames;
    }

    /** Cut a strip whose frames are square (width = height x frame count). */
    public static SpriteStrip split(BufferedImage strip) {
        // Square frames: each frame is as wide as the strip is high.
        int frameSize = strip.getHeight();
        return split(strip, frameSize);
    }

    /** Cut a strip into frames {@code frameWidth} wide. */
    public static SpriteStrip split(BufferedImage strip, int frameWidth) {
        List<BufferedImage> frames = new ArrayList<>();
        // Leftover pixels narrower than a frame are dropped; a strip narrower than one frame
        // yields no frames, which frame() rejects.
        for (int x = 0; x + frameWidth <= strip.getWidth(); x += frameWidth) {
            // getSubimage shares pixel data with the strip, so changes to the strip show in the
            // frames.
            frames.add(strip.getSubimage(x, 0, frameWidth, strip.getHeight()));
        }
        // The frame list is unmodifiable once split.
        return new SpriteStrip(List.copyOf(frames));
    }

    public int frameCount() {
        return frames.size();
    }

    /** The frame for {@code index}, wrapped so any tick count works. */
    public BufferedImage frame(int index) {
        if (frames.isEmpty()) {
            throw new IllegalStateException("strip has no frames");
        }
        // floorMod also wraps negative indices; -1 gives the last frame.
        return frames.get(Math.floorMod(index, frames.size()));
    }
}
