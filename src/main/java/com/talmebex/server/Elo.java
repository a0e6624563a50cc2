package com.talmebex.server;

/**
 * The 1v1 rating rule, as one pure function.
 */
public final class Elo {

    private Elo() {
    }

    /**
     * How much rating the winner gains.
     *
     * <p>Standard Elo: the expected score of the winner given both
     * ratings, taken from its distance to a full win. An even match moves
     * {@code k/2}; beating somebody below you moves very little; an upset
     * over somebody above you moves close to all of {@code k}.
     *
     * @return a non-negative number of points
     */
    public static int winnerGain(int winnerRating, int loserRating, int k) {
        // Equal ratings give an expected 0.5, so with k 32 the winner gains 16. A winner 400 above
        // expects 10/11, about 0.909, and gains 32 × 0.091, rounded to 3.
        double expectedWin = 1.0 / (1.0 + Math.pow(10.0, (loserRating - winnerRating) / 400.0));
        // Rounded to the nearest point. With k not negative, the gain stays between 0 and k.
        return (int) Math.round(k * (1.0 - expectedWin));
    }
}
