package com.talmebex.server;

import com.talmebex.shared.Message;

/**
 * Where to send a message — the one operation a {@link Session} needs of whatever connection it is
 * currently attached to. Kept separate from {@link Session} itself so a player's state (queue,
 * match, rating) and their connection are independent: across a reconnect the state stays put
 * while the sink is swapped out for the new socket.
 */
public interface MessageSink {

    /** Sends {@code message} to the client this sink points at. */
    void send(Message message);
}
