package com.talmebex.client.net;

import com.talmebex.shared.Message;

/**
 * The seam between the game and the server: send any message, and read the latest snapshot that
 * has arrived by now. {@link ServerConnection} implements it.
 */
public interface GameLink {

    void send(Message message);

    /**
     * In ServerConnection this is the newest snapshot, or null before the first.
     */
    ServerConnection.Received latest();
}
