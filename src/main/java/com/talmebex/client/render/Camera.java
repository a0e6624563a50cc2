package com.talmebex.client.render;

import com.talmebex.shared.Arena;

/**
 * Maps world units (0 to 1000 across the field) onto a strip of screen,
 * starting at {@code leftPx} and spanning {@code widthPx} pixels.
 */
public final class Camera {

    private final double leftPx;
    private final double widthPx;

    public Camera(double leftPx, double widthPx) {
        this.leftPx = leftPx;
        this.widthPx = widthPx;
    }

    public double screenX(double worldX) {
        // With leftPx 40 and widthPx 800, world 500 maps to 440.
        return leftPx + worldX * widthPx / Arena.LENGTH;
    }

    public double screenLength(double worldUnits) {
        // Lengths scale the same way but ignore leftPx.
        return worldUnits * widthPx / Arena.LENGTH;
    }
}
