package com.talmebex.shared;

/**
 * A match side: A on the left of the line, B on the right.
 */
public enum Side {
    A, B;

    /** The other side. */
    public Side opponent() {
        // With only two sides, applying opponent() twice gives back the same side.
        return this == A ? B : A;
    }
}
