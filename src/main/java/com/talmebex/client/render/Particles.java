/*
 * Keeps up to 300 particles in parallel arrays indexed by slot, where a slot counts as live while
 * its lifeLeft is above zero. burst claims slots through freeSlot, update moves each live slot
 * under its own gravity while counting its life down, and draw paints each live slot as a square
 * whose alpha falls with remaining life. Expired slots are reused in place, not removed.
 */
package com.talmebex.client.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Random;

/**
 * Pooled CPU particles, drawn as small quads. A fixed pool means no garbage
 * under load.
 */
public final class Particles {

    private static final int CAPACITY = 300;

    /**
     * All nine arrays share one index per particle, so a slot's fields must be written together,
     * as burst does.
     */
    private final double[] x = new double[CAPACITY];
    private final double[] y = new double[CAPACITY];
    private final double[] vx = new double[CAPACITY];
    private final double[] vy = new double[CAPACITY];
    private final double[] gravity = new double[CAPACITY];
    private final double[] lifeLeft = new double[CAPACITY];
    private final double[] lifeTotal = new double[CAPACITY];
    private final int[] size = new int[CAPACITY];
    private final Color[] color = new Color[CAPACITY];

    private final Random random = new Random();
    /**
     * Ring cursor where the next free-slot scan starts, just past the slot last handed out.
     */
    private int next;

    /**
     * Burst particles from a point, spreading in all directions. {@code gravity}
     * is px/s^2 down; negative lets things rise.
     */
    public void burst(double atX, double atY, int count, Color tint,
                      double speed, double life, double gravity) {
        for (int n = 0; n < count; n++) {
            int i = freeSlot();
            // With every slot live, the rest of this burst is dropped.
            if (i < 0) {
                return;
            }
            double angle = random.nextDouble() * Math.PI * 2;
            double v = speed * (0.4 + 0.6 * random.nextDouble());
            x[i] = atX;
            y[i] = atY;
            vx[i] = Math.cos(angle) * v;
            // The extra speed * 0.3 is subtracted so bursts lean upward on screen; with speed 100,
            // vy spans about -130 to 70.
            vy[i] = Math.sin(angle) * v - speed * 0.3;
            this.gravity[i] = gravity;
            lifeTotal[i] = life * (0.6 + 0.4 * random.nextDouble());
            lifeLeft[i] = lifeTotal[i];
            size[i] = 3 + random.nextInt(3);
            color[i] = tint;
        }
    }

    private int freeSlot() {
        for (int tried = 0; tried < CAPACITY; tried++) {
            int i = (next + tried) % CAPACITY;
            if (lifeLeft[i] <= 0) {
                next = (i + 1) % CAPACITY;
                return i;
            }
        }
        return -1; // pool full; better to drop than to crash
    }

    public void update(double seconds) {
        for (int i = 0; i < CAPACITY; i++) {
            if (lifeLeft[i] <= 0) {
                continue;
            }
            lifeLeft[i] -= seconds;
            vy[i] += gravity[i] * seconds;
            x[i] += vx[i] * seconds;
            y[i] += vy[i] * seconds;
        }
    }

    public void draw(Graphics2D g) {
        for (int i = 0; i < CAPACITY; i++) {
            if (lifeLeft[i] <= 0) {
                continue;
            }
            // Fade over the last two thirds of the particle's life.
            double fade = Math.min(1.0, lifeLeft[i] / lifeTotal[i] * 1.5);
            // For example, half its life left gives fade 0.75 and alpha 191.
            int alpha = (int) (255 * fade);
            Color c = color[i];
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, alpha)));
            g.fillRect((int) x[i], (int) y[i], size[i], size[i]);
        }
    }

    public int alive() {
        int count = 0;
        for (double life : lifeLeft) {
            if (life > 0) {
                count++;
            }
        }
        return count;
    }
}
