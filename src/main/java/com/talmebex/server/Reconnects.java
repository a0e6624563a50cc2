package com.talmebex.server;

import com.talmebex.server.db.Storage;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

/**
 * Everything that changes who is connected right now: a socket dropping, and a fresh one verified
 * through {@code RECONNECT}. The two decide whose session survives, whose is forgotten, and what
 * is cancelled — together, once, so a session is never attached to two sockets or forgotten from
 * one side while still wired from the other.
 */
final class Reconnects {

    private final Storage storage;
    private final SessionRegistry sessions;
    private final ChallengeService challenges;
    private final MatchmakingQueue queue;
    private final FriendService friends;

    Reconnects(Storage storage, SessionRegistry sessions, ChallengeService challenges,
               MatchmakingQueue queue, FriendService friends) {
        this.storage = storage;
        this.sessions = sessions;
        this.challenges = challenges;
        this.queue = queue;
        this.friends = friends;
    }

    /**
     * Treats {@code gone} as disconnected: cancels its challenges and takes it out of the queue.
     * A seated player keeps their seat and only leaves the match side; a player without a seat is
     * forgotten. {@code connection} proves whose drop this is.
     */
    void dropped(Session gone, MessageSink connection) {
        // dropped, matchOver and attach all lock the session object itself, so a drop, a reconnect
        // and a match end for one player never interleave.
        synchronized (gone) {
            // Returns false when a newer connection has already replaced this one. A stale socket
            // closing late then changes nothing.
            if (!gone.detach(connection)) {
                return;
            }
            // Any state becomes DISCONNECTED before the queue is told. A tick racing this drop can
            // no longer claim the player, because its QUEUED-to-IN_MATCH move fails.
            gone.disconnected();
            challenges.cancelFor(gone);
            queue.onDisconnect(gone);
            Seat seat = gone.seat();
            // Only a player without a seat loses the token. A seated player keeps it so they can
            // reconnect into the match.
            if (seat == null) {
                forget(gone);
            } else {
                seat.match().leave(seat.side());
            }
        }
        sessions.announce(gone);
    }

    /** {@code player}'s match just ended: clear the seat and take them back to the lobby. */
    void matchOver(Session player) {
        synchronized (player) {
            // The seat is cleared first, so a reconnect that follows does not try to rejoin the
            // ended match.
            player.seat(null);
            // A player who disconnected during the match has nothing to return to: forget the session.
            if (!player.moveTo(PlayerState.IN_MATCH, PlayerState.LOBBY)
                    && player.state() == PlayerState.DISCONNECTED) {
                forget(player);
            }
        }
        sessions.announce(player);
    }

    /**
     * Swaps {@code from}'s socket for the player's old one. Sends AUTH_FAIL if the connection is
     * already logged in or the session is gone.
     */
    void reconnect(ClientConnection from, String token) {
        Session session = sessions.findByToken(token);
        // All three failures (an already logged-in connection, an unknown token, a failed bind)
        // get the same AUTH_FAIL answer.
        if (from.session() != null || session == null || !attach(from, session)) {
            from.send(Message.of(MessageType.AUTH_FAIL, "SESSION_EXPIRED"));
        }
    }

    /**
     * Binds {@code from} to {@code session} as its new connection. Returns {@code false} when the
     * session is no longer the registered one for its player, or the connection could not be bound —
     * re-checking under the lock keeps a reconnect from resurrecting a forgotten session.
     */
    boolean attach(ClientConnection from, Session session) {
        synchronized (session) {
            // If the registry now holds a different session, or none, this one was forgotten.
            // Nothing is bound or changed in that case.
            if (sessions.find(session.name()) != session || !from.bindSession(session)) {
                return false;
            }
            // Whatever connection is still bound loses — one player, one live socket.
            MessageSink old = session.attach(from);
            // Re-attaching the same connection must not close it.
            if (old instanceof ClientConnection stale && stale != from) {
                stale.unbindSession();
                stale.close();
            }
            // A reconnect must not leave challenges pending or a stale queue entry behind.
            challenges.cancelFor(session);
            queue.onDisconnect(session);
            Seat seat = session.seat();
            // A player still marked IN_MATCH stays there until the match result lands.
            boolean playing = seat != null || session.state() == PlayerState.IN_MATCH;
            // A player who was QUEUED or CHALLENGING before the drop returns to LOBBY, since those
            // entries were just cancelled.
            session.reconnected(playing ? PlayerState.IN_MATCH : PlayerState.LOBBY);
            from.send(Message.of(MessageType.AUTH_OK, session.token(), session.name(),
                    Integer.toString(session.rating())));
            if (seat != null) {
                // Loads the client back into its running match before rejoining the side.
                from.send(MatchLauncher.startMessage(seat));
                seat.match().rejoin(seat.side());
            }
        }
        // Runs after the lock is released, like the announce in dropped.
        friends.refresh(session);
        sessions.announce(session);
        return true;
    }

    /** Drops {@code gone} from the registry and deletes its token: an ended session reconnects nowhere. */
    private void forget(Session gone) {
        sessions.remove(gone);
        storage.auth().logout(gone.token());
    }
}
