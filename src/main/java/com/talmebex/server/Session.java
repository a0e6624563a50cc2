package com.talmebex.server;

import com.talmebex.shared.Message;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One logged-in player's live server-side state, and the thing that carries it across a reconnect:
 * the session outlives any one socket. {@code friends} caches this player's confirmed friends.
 */
public final class Session implements MessageSink {

    private final String name;
    private final long userId;
    private final String token;
    /** The live connection, or {@code null} while disconnected. Swapped wholesale on reconnect. */
    private volatile MessageSink sink;
    /**
     * Every session starts in LOBBY, including one created by a reconnect-capable login.
     */
    private final AtomicReference<PlayerState> state = new AtomicReference<>(PlayerState.LOBBY);
    /** Live rating. */
    private volatile int rating;
    private volatile Seat seat;
    /** Confirmed-friend usernames. */
    private volatile Set<String> friends = Set.of();

    /** A session without a user id or token. */
    public Session(String name, int rating, MessageSink sink) {
        // userId 0 and a null token: nothing exists for a reconnect to look up.
        this(name, 0L, rating, null, sink);
    }

    /** A session logged in against the DB: its user id and the token a reconnect presents. */
    public Session(String name, long userId, int rating, String token, MessageSink sink) {
        this.name = name;
        this.userId = userId;
        this.rating = rating;
        this.token = token;
        this.sink = sink;
    }

    /** The logged-in username. */
    public String name() {
        return name;
    }

    /** The user's id — 0 for a session that is not DB-backed. */
    public long userId() {
        return userId;
    }

    /** The token that identifies this session across reconnects; {@code null} if not DB-backed. */
    public String token() {
        return token;
    }

    /** The player's live rating. */
    public int rating() {
        return rating;
    }

    /** Updates the live rating. */
    public void rating(int newRating) {
        this.rating = newRating;
    }

    /** The player's current lobby/match state. */
    public PlayerState state() {
        return state.get();
    }

    /** Atomically moves {@code from} to {@code to}; {@code false} if the player was not in {@code from}. */
    public boolean moveTo(PlayerState from, PlayerState to) {
        // Enums are singletons, so the reference comparison in compareAndSet is exact.
        return state.compareAndSet(from, to);
    }

    /** The connection died: keep the session and seat, mark it disconnected whatever the state was. */
    public void disconnected() {
        // An unconditional set: it overrides any state, including QUEUED and CHALLENGING.
        state.set(PlayerState.DISCONNECTED);
    }

    /**
     * A fresh connection was verified: restore the state the player was in before they dropped
     * ({@link PlayerState#LOBBY} or {@link PlayerState#IN_MATCH}).
     */
    public void reconnected(PlayerState where) {
        state.set(where);
    }

    /** Points the session at a new connection. Returns the sink it replaced, so the caller can close
     *  a stale socket. */
    public MessageSink attach(MessageSink connection) {
        // The read-then-write is not atomic on its own. Reconnects calls this and detach while
        // holding the session's monitor.
        MessageSink old = sink;
        sink = connection;
        return old;
    }

    /** Detaches {@code connection} from the session, but only if it is still the attached one — a
     *  stale socket's late departure must not cancel the reconnection that replaced it. */
    public boolean detach(MessageSink connection) {
        // A reference comparison: only the very sink that is attached can detach itself.
        if (sink != connection) {
            return false;
        }
        sink = null;
        return true;
    }

    /** Confirmed-friend usernames. Empty until first set. */
    public Set<String> friends() {
        return friends;
    }

    /** Replaces the cached friend usernames. */
    public void friends(Set<String> names) {
        // Set.copyOf stores an unmodifiable copy, so later changes to the caller's set are not
        // seen. A null element throws NullPointerException.
        this.friends = Set.copyOf(names);
    }

    /** The player's running-match seat, or {@code null} when they are not in a match. */
    public Seat seat() {
        return seat;
    }

    /** Seats the player in a running match, or clears it with {@code null} when the match ends. */
    public void seat(Seat seat) {
        this.seat = seat;
    }

    /** Sends {@code message} on the attached connection; nothing happens while disconnected. */
    @Override
    public void send(Message message) {
        // The volatile field is read once, so a detach between the null check and the send cannot
        // cause a NullPointerException.
        MessageSink to = sink;
        if (to != null) {
            to.send(message);
        }
    }
}
