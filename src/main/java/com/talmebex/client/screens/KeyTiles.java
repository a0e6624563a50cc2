package com.talmebex.client.screens;

import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.render.Theme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.Arrays;

/**
 * The arrow-key tiles of the minigame: they slide in one after another, pop
 * when struck, shake when wrong and roll in a wave when the string is complete.
 */
final class KeyTiles {

    static final int SIZE = 58;
    private static final int GAP = 8;
    private static final int TOP = 68;

    private static final long ENTER_MS = 170;
    private static final long ENTER_STAGGER_MS = 35;
    private static final long POP_MS = 150;
    private static final long SHAKE_MS = 360;
    private static final long WAVE_MS = 700;
    /**
     * Half of Long.MIN_VALUE, so nowMs minus NEVER neither overflows nor goes negative. Every
     * "elapsed < duration" test then fails. Long.MIN_VALUE itself would wrap negative.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;

    /** Arrow shapes point up and are rotated, so one outline serves all four. */
    private static final double[][] ARROW = {
            {0.0, -0.34}, {0.32, 0.02}, {0.13, 0.02}, {0.13, 0.32},
            {-0.13, 0.32}, {-0.13, 0.02}, {-0.32, 0.02}};

    private String arrows = "";
    private long startMs = NEVER;

    private long[] pressedMs = new long[0];
    private int wrongIndex = -1;
    private long wrongMs = NEVER;

    /** When the string was cracked — the wave runs from here. */
    private long completeMs = NEVER;

    /** Lays out a fresh run of keys. */
    void start(String keys, long nowMs) {
        this.arrows = keys;
        this.startMs = nowMs;
        this.pressedMs = new long[keys.length()];
        // Marks no key as pressed, so none pops on start.
        Arrays.fill(pressedMs, NEVER);
        // wrongMs is left as it was. Resetting wrongIndex alone stops the shake.
        this.wrongIndex = -1;
        this.completeMs = NEVER;
    }

    /** The player struck the key that was asked for. */
    void right(int index, long nowMs) {
        // index must be below the length of the last start() string.
        pressedMs[index] = nowMs;
    }

    /** The player struck the wrong key. */
    void wrong(int index, long nowMs) {
        wrongIndex = index;
        wrongMs = nowMs;
    }

    /** The string was cracked; the whole row rolls over in a wave. */
    void complete(long nowMs) {
        completeMs = nowMs;
    }

    /** Where key {@code index} sits. */
    int centreX(int index) {
        var box = ScreenLayout.MINIGAME;
        // For example, 4 keys give 4*58 + 3*8 = 256 px, centred in the box. Key 0's centre is then
        // box.x + (box.width - 256)/2 + 29.
        int total = arrows.length() * SIZE + (arrows.length() - 1) * GAP;
        return box.x + (box.width - total) / 2 + index * (SIZE + GAP) + SIZE / 2;
    }

    int centreY() {
        return ScreenLayout.MINIGAME.y + TOP + SIZE / 2;
    }

    void draw(Graphics2D g, int progress, boolean awaitingServer, long nowMs) {
        var base = g.getComposite();

        for (int i = 0; i < arrows.length(); i++) {
            // Each key starts 35 ms after the previous one. Key 3 starts at 105 ms and lands at
            // 275 ms.
            double enter = (nowMs - startMs - i * ENTER_STAGGER_MS)
                    / (double) ENTER_MS;
            if (enter <= 0) continue; // not landed yet
            enter = Math.min(1.0, enter);
            // Computes 1 - (1 - t)^2. For example, t = 0.5 gives 0.75.
            double ease = 1 - (1 - enter) * (1 - enter); // ease-out

            double cx = centreX(i);
            double cy = centreY();
            double offY = -(1 - ease) * 40;
            double scale = 1;

            // A hit swells it out.
            double hit = nowMs - pressedMs[i];
            // Scale is 1.32 at the hit and falls linearly to 1 at 150 ms.
            if (hit < POP_MS) scale = 1 + 0.32 * (1 - hit / POP_MS);

            // Cracking the string rolls a sine wave through the row.
            double wave = nowMs - completeMs;
            if (wave < WAVE_MS) {
                // Only the positive half of the sine lifts a key, by at most 12 px. The 0.8 phase
                // step per key makes the wave travel rightwards.
                offY -= 12 * Math.max(0, Math.sin(wave / 80.0 - i * 0.8));
            }

            // A wrong key shakes itself.
            double offX = 0;
            boolean wrong = i == wrongIndex;
            double shake = nowMs - wrongMs;
            if (wrong && shake < SHAKE_MS) {
                double fade = 1 - shake / SHAKE_MS;
                // Swings up to 8 px and fades linearly to nothing by 360 ms.
                offX = 8 * Math.sin(shake / 16.0) * fade;
            }

            boolean cleared = i < progress;
            // Opacity follows the entry ease, so keys fade in as they drop.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) ease));
            drawKey(g, arrows.charAt(i), cx + offX, cy + offY, scale, cleared, wrong);

            // The cursor sits at the resting spot, ignoring pop, wave and shake. It appears only
            // once the key has landed and no server reply is pending.
            if (i == progress && !awaitingServer && enter >= 1) {
                drawCursor(g, centreX(i), centreY(), nowMs);
            }
        }
        g.setComposite(base);
    }

    private static void drawKey(Graphics2D g, char arrow, double cx, double cy,
                                double scale, boolean cleared, boolean wrong) {
        // Saved here and restored at the end, so the caller's transform is unchanged.
        var prev = g.getTransform();
        g.translate(cx, cy);
        g.scale(scale, scale);

        var panel = wrong ? Theme.Panel.BUTTON_RED
                : cleared ? Theme.Panel.BUTTON_DOWN : Theme.Panel.BUTTON;
        Theme.panel(g, panel, -SIZE / 2, -SIZE / 2, SIZE, SIZE, 0.36);

        // Cleared keys sit 1 px low, while all others are raised 3 px.
        g.translate(0, cleared && !wrong ? 1 : -3); // press-in on cleared keys
        // 'U' and any other character keep the upward outline.
        double theta = switch (arrow) {
            case 'R' -> Math.PI / 2;
            case 'D' -> Math.PI;
            case 'L' -> -Math.PI / 2;
            default -> 0;
        };
        g.rotate(theta);

        var shape = new Path2D.Double();
        for (int i = 0; i < ARROW.length; i++) {
            double x = ARROW[i][0] * SIZE * 0.90;
            double y = ARROW[i][1] * SIZE * 0.90;
            if (i == 0) shape.moveTo(x, y);
            else shape.lineTo(x, y);
        }
        shape.closePath();

        g.setColor(Theme.INK);
        g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shape);
        g.setColor(wrong ? Theme.TEXT : cleared ? Theme.GOLD : Theme.TEXT);
        g.fill(shape);
        g.setStroke(new BasicStroke(1f));
        g.setTransform(prev);
    }

    /** A rhythmic gold ring on the next key asked for. */
    private static void drawCursor(Graphics2D g, int cx, int cy, long nowMs) {
        // Pad oscillates between 0 and 6 px, with one cycle about every 754 ms.
        int pad = 3 + (int) (3 * Math.sin(nowMs / 120.0));
        g.setColor(new Color(255, 210, 63, 220));
        g.setStroke(new BasicStroke(3f));
        g.drawRoundRect(cx - SIZE / 2 - pad, cy - SIZE / 2 - pad,
                SIZE + 2 * pad, SIZE + 2 * pad, 14, 14);
        g.setStroke(new BasicStroke(1f));
    }
}
