/*
 * Keeps a list of one-shot dust and explosion animations, each fixed at a point with its own start
 * time and lifetime. draw first removes expired entries, then picks a strip frame from the
 * fraction of the lifetime that has passed. When the strip is not loaded, it draws a growing,
 * fading circle on the same timing instead.
 */
package com.talmebex.client.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** One-shot sprite-sheet strips played at a point and removed when done. */
public final class Bursts {

    private final Sprites sprites;
    private final List<Burst> bursts = new ArrayList<>();

    public Bursts(Sprites sprites) {
        this.sprites = sprites;
    }

    public void dust(double x, double y, double scale, long nowMs) {
        // Dust lasts 420 ms and an explosion 640 ms.
        bursts.add(new Burst(ArtMap.DUST, x, y, scale, nowMs, 420));
    }

    public void explosion(double x, double y, double scale, long nowMs) {
        bursts.add(new Burst(ArtMap.EXPLOSION, x, y, scale, nowMs, 640));
    }

    public int count() { return bursts.size(); }

    public void draw(Graphics2D g, long nowMs) {
        // Expiry happens only here, so the list shrinks only while bursts are being drawn.
        bursts.removeIf(b -> nowMs - b.startMs() >= b.lifeMs());
        for (Burst b : bursts) {
            Optional<SpriteStrip> strip = sprites.strip(b.strip());
            double t = (double) (nowMs - b.startMs()) / b.lifeMs();
            if (strip.isPresent()) {
                // The frame is the elapsed fraction times the frame count, clamped to the last
                // frame; halfway through an 8-frame strip gives frame 4.
                int index = Math.min(strip.get().frameCount() - 1,
                        (int) (t * strip.get().frameCount()));
                SpriteDraw.centered(g, strip.get().frame(index), b.x(), b.y(), b.scale());
            } else {
                // The radius grows from 5 × scale to 15 × scale while alpha falls from 200 to 0.
                int r = (int) (10 * b.scale() * (0.5 + t));     // keep time, lose art
                g.setColor(new Color(255, 220, 160, (int) (200 * (1 - t))));
                g.fillOval((int) b.x() - r, (int) b.y() - r, 2 * r, 2 * r);
            }
        }
    }

    private record Burst(String strip, double x, double y, double scale, long startMs, long lifeMs) {}
}
