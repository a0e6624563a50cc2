package com.talmebex.client.render;

/**
 * Frame selection for sprite-strip animations.
 */
public final class Animator {

    private Animator() {
    }

    /**
     * Which frame of a {@code frameCount}-frame loop {@code elapsedMs} into its cycle shows. Past
     * the end it wraps around to the first frame; a negative time counts as zero.
     *
     * @param fps the frame rate, and with it the loop's length
     */
    public static int frameIndex(long elapsedMs, int fps, int frameCount) {
        // This guard keeps % from throwing on zero frames.
        if (frameCount <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps sub-second time. For example, 250 ms at 10 fps gives
        // 2500 / 1000 = 2, and 2 % 6 = 2.
        return (int) (Math.max(0, elapsedMs) * fps / 1000 % frameCount);
    }

}
