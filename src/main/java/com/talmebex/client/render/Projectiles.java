package com.talmebex.client.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Flying attacks from units to their targets. Drawing only: each shot follows
 * its arc and is reported once it lands.
 */
public final class Projectiles {

    /** How a shot flies, per shooter: flight time, arc height and arrow size (0 for a blob). */
    public enum Style {
        /**
         * Arguments: flight time in ms, arc height in px at mid-flight, and arrow scale, where 0
         * draws a blob.
         */
        ARROW(230L, 26, 0.6),
        BIG_ARROW(260L, 34, 0.9),
        BOLT(150L, 4, 1.2),
        FIRE(430L, 70, 0.0),
        SLIME(430L, 60, 0.0),
        STONE(380L, 50, 0.0),
        /**
         * RAIN flies straight (arc 0), and of() never returns it.
         */
        RAIN(420L, 0, 0.7);

        private final long flightMs;
        private final int arc;
        private final double arrowScale;

        Style(long flightMs, int arc, double arrowScale) {
            this.flightMs = flightMs;
            this.arc = arc;
            this.arrowScale = arrowScale;
        }

        /** The style for a shooter; anything unknown flies as an arrow. */
        public static Style of(String shooter) {
            // A null shooter throws NullPointerException instead of reaching the default.
            return switch (shooter) {
                case "BALLISTA" -> BOLT;
                case "WINDLASS" -> BIG_ARROW;
                case "FIRE_POT" -> FIRE;
                case "CAULDRON" -> SLIME;
                case "BOLAS" -> STONE;
                default -> ARROW;
            };
        }
    }

    private record Shot(
            Style style,
            double fromX, double fromY,
            double toX, double toY,
            long startMs) {}

    /** A shot that reached its target this frame. */
    public record Landed(Style style, double x, double y) {}

    private static final Color FIRE_CORE = new Color(0xFFE08A);
    private static final Color FIRE_GLOW = new Color(0xFF7A1F);
    private static final Color SLIME = new Color(0x8BE05A);
    private static final Color STONE = new Color(0x8A6B4A);

    private final Sprites sprites;
    private final List<Shot> shots = new ArrayList<>();

    public Projectiles(Sprites sprites) {
        this.sprites = sprites;
    }

    /** Send a shot from {@code (fromX, fromY)} to {@code (toX, toY)}. */
    public void fire(Style style, double fromX, double fromY, double toX, double toY, long nowMs) {
        shots.add(new Shot(style, fromX, fromY, toX, toY, nowMs));
    }

    /** Drop the shots whose flight is over and return where they landed. */
    public List<Landed> land(long nowMs) {
        List<Landed> landed = new ArrayList<>();
        // A shot is removed in the same step that reports it, so each landing is returned only
        // once.
        shots.removeIf(shot -> {
            long flight = nowMs - shot.startMs();
            // A shot whose elapsed time equals its flight time counts as landed.
            if (flight < shot.style().flightMs) {
                return false;
            }
            landed.add(new Landed(shot.style(), shot.toX(), shot.toY()));
            return true;
        });
        return landed;
    }

    public int inFlight() {
        return shots.size();
    }

    public void draw(Graphics2D g, long nowMs) {
        // A missing arrow sprite falls back to a plain bar in drawArrow.
        Optional<BufferedImage> arrow = sprites.image(ArtMap.ARROW);
        for (Shot shot : shots) {
            double t = (double) (nowMs - shot.startMs()) / shot.style().flightMs;
            // The clamp keeps a shot at its target until land() removes it, and at its origin if
            // the clock reads before its start.
            t = Math.max(0, Math.min(1, t));
            double x = shot.fromX() + (shot.toX() - shot.fromX()) * t;
            double y = height(shot, t);
            if (shot.style().arrowScale > 0) {
                // A peek ahead along the same arc, so the arrow flies nose over.
                double ahead = Math.min(1, t + 0.05);
                double nextX = shot.fromX() + (shot.toX() - shot.fromX()) * ahead;
                double angle = Math.atan2(height(shot, ahead) - y, nextX - x);
                drawArrow(g, arrow, x, y, angle, shot.style().arrowScale);
            } else {
                drawBlob(g, shot.style(), x, y);
            }
        }
    }

    /** The shot's y at {@code t}: the straight line raised by a parabolic arc. */
    private static double height(Shot shot, double t) {
        double straight = shot.fromY() + (shot.toY() - shot.fromY()) * t;
        // 4t(1 - t) peaks at 1 when t = 0.5, so FIRE rises 70 px above the straight line at
        // mid-flight. It is subtracted because y grows downward.
        return straight - shot.style().arc * 4 * t * (1 - t);
    }

    private static void drawArrow(Graphics2D g, Optional<BufferedImage> arrow,
                                  double x, double y, double angle, double scale) {
        // The transform is restored afterwards, so the translate and rotate do not affect later
        // drawing.
        AffineTransform before = g.getTransform();
        g.translate(x, y);
        g.rotate(angle);
        if (arrow.isPresent()) {
            SpriteDraw.centered(g, arrow.get(), 0, 0, scale);
        } else {
            g.setColor(Theme.INK);
            // The fallback bar is 24 x 3 px, and only its length scales.
            g.fillRect((int) (-12 * scale), -1, (int) (24 * scale), 3);
        }
        g.setTransform(before);
    }

    /** Draw a lobbed shot: a coloured core in a dark ring, with a glow for fire. */
    private static void drawBlob(Graphics2D g, Style style, double x, double y) {
        // Any blob style other than fire or slime uses the stone colour.
        Color core = style == Style.FIRE ? FIRE_CORE : style == Style.SLIME ? SLIME : STONE;
        if (style == Style.FIRE) {
            g.setColor(new Color(
                    FIRE_GLOW.getRed(), FIRE_GLOW.getGreen(), FIRE_GLOW.getBlue(), 150));
            g.fillOval((int) x - 10, (int) y - 10, 20, 20);
        }
        g.setColor(Theme.INK);
        g.fillOval((int) x - 6, (int) y - 6, 12, 12);
        g.setColor(core);
        g.fillOval((int) x - 4, (int) y - 4, 8, 8);
    }
}
