package com.talmebex.shared;

/**
 * Shared validation for unit and building definitions: every def checks its own
 * fields at construction, so a bad value fails loudly at load.
 */
final class DefChecks {

    private DefChecks() {}

    /**
     * @throws IllegalArgumentException with the given message, when the rule fails.
     */
    static void require(boolean ok, String message) {
        // The caller builds the message even when the rule holds, so keep message building cheap.
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }
}
