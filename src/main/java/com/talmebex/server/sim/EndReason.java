package com.talmebex.server.sim;

/** Why a match ended. */
public enum EndReason {
    /** A castle fell - normal win. */
    CASTLE,
    /** The overtime meteor finished the match. */
    METEOR,
    /** A side surrendered. */
    SURRENDER,
    /** A player disconnected. */
    DISCONNECT,
    /** A player was idle too long. */
    AFK,
    /** The match was aborted. */
    CANCELLED
}
