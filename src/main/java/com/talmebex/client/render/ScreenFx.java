package com.talmebex.client.render;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Screen-level juice: shake and flashes that belong to the screen, not a troop.
 */
public final class ScreenFx {

    private static final long SHAKE_MS = 420;

    private double shakeStrength;
    private long shakeStartMs;
    private Color flashColor = Color.WHITE;
    private long flashStartMs;
    private long flashMs;
    private boolean danger;

    /** A shake that decays over {@value #SHAKE_MS} ms. Stronger shakes win. */
    public void shake(double strength, long nowMs) {
        // The new shake is compared with the decayed strength, so a weaker shake replaces a strong
        // one once that has faded below it; an equal one restarts the decay.
        if (strength >= currentStrength(nowMs)) {
            shakeStrength = strength;
            shakeStartMs = nowMs;
        }
    }

    private double currentStrength(long nowMs) {
        // For example, strength 10 at 210 ms in is 5; from 420 ms on it is 0.
        double t = (nowMs - shakeStartMs) / (double) SHAKE_MS;
        if (t >= 1) {
            return 0;
        }
        return shakeStrength * (1 - t);
    }

    public int offsetX(long nowMs) {
        // X and y swing with different periods (17 and 13) so the shake does not trace a single
        // line; y moves at 60% of the strength.
        return (int) Math.round(currentStrength(nowMs) * Math.sin(nowMs / 17.0));
    }

    public int offsetY(long nowMs) {
        return (int) Math.round(currentStrength(nowMs) * 0.6 * Math.cos(nowMs / 13.0));
    }

    /** Whole-screen flash that fades out over its duration. */
    public void flash(Color color, long durationMs, long nowMs) {
        this.flashColor = color;
        this.flashStartMs = nowMs;
        this.flashMs = durationMs;
    }

    /** Turns the pulsing red danger edge on or off. */
    public void danger(boolean on) {
        this.danger = on;
    }

    public boolean inDanger() {
        return danger;
    }

    /** Draw the red danger vignette and the fading flash. */
    public void draw(Graphics2D g, long nowMs) {
        Rectangle b = ScreenLayout.BATTLE;
        if (danger) {
            // Alpha pulses between 10 and 130, with a period of about one second (2pi x 160 ms).
            int pulse = 70 + (int) (60 * Math.sin(nowMs / 160.0));
            Color red = new Color(230, 40, 40, pulse);
            Color clear = new Color(230, 40, 40, 0);
            // The side bands are 70 px deep; the top and bottom bands are 35 px.
            int depth = 70;
            // Paint in from every edge; corners gather from both, which reads
            // as a frame closing in rather than four lines.
            g.setPaint(new GradientPaint(b.x, 0, red, b.x + depth, 0, clear));
            g.fillRect(b.x, b.y, depth, b.height);
            g.setPaint(new GradientPaint(b.x + b.width - depth, 0, clear,
                    b.x + b.width, 0, red));
            g.fillRect(b.x + b.width - depth, b.y, depth, b.height);
            g.setPaint(new GradientPaint(0, b.y, red, 0, b.y + 35, clear));
            g.fillRect(b.x, b.y, b.width, 35);
            g.setPaint(new GradientPaint(0, b.y + b.height - 35, clear,
                    0, b.y + b.height, red));
            g.fillRect(b.x, b.y + b.height - 35, b.width, 35);
        }
        long age = nowMs - flashStartMs;
        // flashMs starts at 0, so nothing flashes until flash() is called; a zero duration never
        // shows.
        if (age < flashMs) {
            double fade = 1 - age / (double) flashMs;
            // The fade scales the colour's own alpha, so a translucent flash starts translucent.
            int alpha = (int) (flashColor.getAlpha() * fade);
            g.setColor(new Color(flashColor.getRed(), flashColor.getGreen(),
                    flashColor.getBlue(), alpha));
            g.fillRect(b.x, b.y, b.width, b.height);
        }
    }
}
