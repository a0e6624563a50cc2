package com.talmebex.shared;

/** Thrown when a protocol line is malformed or carries an unknown type. */
public class ProtocolException extends RuntimeException {
    /**
     * This is unchecked, so the compiler doesn't force callers of decode to catch it.
     */
    public ProtocolException(String message) {
        super(message);
    }
}
