package com.talmebex.server;

/** Where a player is in the server's world. Exactly one at a time; transitions are explicit. */
public enum PlayerState {

    /** Logged in, not doing anything. */
    LOBBY,

    /** Waiting in the matchmaking queue. */
    QUEUED,

    /** Involved in a challenge. */
    CHALLENGING,

    /** In a running match. On reconnect the player is returned here and re-enters the match. */
    IN_MATCH,

    /** Session kept, connection gone. */
    DISCONNECTED
}
