package com.talmebex.server;

import com.talmebex.server.db.UserRow;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Index of the players who are on the server right now, plus the fan-out of
 * their presence to their online friends.
 *
 * <p>A name is unique while it is connected.
 */
public final class SessionRegistry {

    /** Status reported for players who are not on the server right now. */
    public static final String OFFLINE = "OFFLINE";

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private final ConcurrentHashMap<String, Session> byName = new ConcurrentHashMap<>();

    /** Whether the name is 3 to 16 letters, digits or underscores. */
    public static boolean validName(String name) {
        return NAME.matcher(name).matches();
    }

    /** Registers a session by name and rating alone. */
    public Session add(String name, int rating, MessageSink sink) {
        return put(new Session(name, rating, sink));
    }

    /** Registers a signed-in account under its saved name. */
    public Session add(UserRow user, String token, MessageSink sink) {
        return put(new Session(user.username(), user.id(), user.rating(), token, sink));
    }

    private Session put(Session session) {
        // putIfAbsent returns null only when the name was free, so this yields the new session on
        // success and null when the name is already connected. Callers must treat null as "name
        // taken".
        return byName.putIfAbsent(session.name(), session) == null ? session : null;
    }

    public void remove(Session session) {
        // The two-argument remove only drops the entry while it still maps to this exact session.
        // Removing a stale session therefore cannot evict a newer session that took the same name.
        byName.remove(session.name(), session);
    }

    public Session find(String name) {
        return byName.get(name);
    }

    /** The session that was issued this token, if it is still connected. */
    public Session findByToken(String token) {
        // This is a linear scan over every connected session. A null token argument throws
        // NullPointerException.
        for (Session session : byName.values()) {
            if (token.equals(session.token())) {
                return session;
            }
        }
        return null;
    }

    public List<Session> all() {
        // Returns a copy, so callers can iterate it while sessions come and go.
        return new ArrayList<>(byName.values());
    }

    public String statusOf(String name) {
        Session session = byName.get(name);
        return session == null ? OFFLINE : session.state().name();
    }

    /** Tells the player's online friends the player's current status and rating. */
    public void announce(Session who) {
        // The identity check reports OFFLINE for a session that was removed or replaced under its
        // name. Announcing after remove() therefore tells friends the player left.
        String status = byName.get(who.name()) == who ? who.state().name() : OFFLINE;
        Message update = Message.of(MessageType.PRESENCE,
                who.name(), status, Integer.toString(who.rating()));
        for (String name : who.friends()) {
            Session friend = byName.get(name);
            if (friend != null) {
                friend.send(update);
            }
        }
    }
}
