package com.talmebex.shared;

/** Values fixed by the wire contract. */
public final class Protocol {

    /** The protocol version. */
    public static final int VERSION = 1;

    /** The default server port. */
    public static final int DEFAULT_PORT = 5555;

    /** The default server host. */
    public static final String DEFAULT_HOST = "localhost";

    /**
     * Constants only; the private constructor prevents instances.
     */
    private Protocol() {}
}
