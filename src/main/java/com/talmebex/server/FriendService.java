/*
 * Serves friend-list requests by running FriendDao calls through Storage, writes for changes and
 * reads for refreshes. Each operation runs inside attempt, which logs a SQLException and sends the
 * player SERVER_ERROR. When a change succeeds, the caller is sent fresh lists, and so is the other
 * player if the registry finds them online. The player a refresh is for receives two messages in
 * turn: FRIENDS, with each friend's name, live status and rating, then FRIEND_REQUESTS.
 */
package com.talmebex.server;

import com.talmebex.server.db.FriendDao;
import com.talmebex.server.db.Storage;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Friend lists and requests, as requests against the database.
 *
 * <p>Every successful change answers with a fresh FRIENDS and
 * FRIEND_REQUESTS pair, so the client's list is redrawn wholesale and
 * there is no delta for a missed message to corrupt.
 */
final class FriendService {

    private static final Logger LOG = Logger.getLogger(FriendService.class.getName());

    private final Storage storage;
    private final SessionRegistry sessions;

    FriendService(Storage storage, SessionRegistry sessions) {
        this.storage = storage;
        this.sessions = sessions;
    }

    void request(Session from, String toName) {
        attempt(from, () -> {
            // The DAO answers with an outcome code. OK and ACCEPTED both count as success; any
            // code not listed below falls to the default and is reported as already being friends.
            String outcome = storage.write(c -> new FriendDao(c).request(from.userId(), toName));
            switch (outcome) {
                case "OK", "ACCEPTED" -> refreshBoth(from, toName);
                case "NO_SUCH_USER" -> error(from, outcome, "there is no player called " + toName);
                case "SELF" -> error(from, outcome, "you cannot befriend yourself");
                case "ALREADY_SENT" -> error(from, outcome, "request already sent");
                default -> error(from, outcome, "you are already friends");
            }
        });
    }

    void accept(Session me, String fromName) {
        // accept, decline and remove share change, passing the DAO's boolean result and the error
        // used when it is false.
        change(me, fromName, () -> storage.write(c -> new FriendDao(c).accept(me.userId(), fromName)),
                "NO_REQUEST", "that request is no longer open");
    }

    void decline(Session me, String fromName) {
        change(me, fromName, () -> storage.write(c -> new FriendDao(c).decline(me.userId(), fromName)),
                "NO_REQUEST", "that request is no longer open");
    }

    void remove(Session me, String name) {
        change(me, name, () -> storage.write(c -> new FriendDao(c).remove(me.userId(), name)),
                "NOT_FRIENDS", "you are not friends with " + name);
    }

    /**
     * Sends a player their full friend list and pending requests, built
     * from the database with live statuses overlaid from the registry.
     */
    void refresh(Session who) {
        attempt(who, () -> {
            // The friends and the requests are read in two separate calls.
            List<FriendDao.Friend> friends = storage.read(c -> new FriendDao(c).friends(who.userId()));
            List<String> requests = storage.read(c -> new FriendDao(c).requestsTo(who.userId()));
            Set<String> names = new HashSet<>();
            StringBuilder list = new StringBuilder();
            for (FriendDao.Friend f : friends) {
                names.add(f.name());
                Session live = sessions.find(f.name());
                // An online friend shows the rating held by their live session, and an offline
                // friend the stored one.
                int rating = live == null ? f.rating() : live.rating();
                // Entries are joined with ';' and fields with ',', as name,status,rating; no
                // friends gives an empty string.
                list.append(list.isEmpty() ? "" : ";").append(f.name()).append(',')
                        .append(sessions.statusOf(f.name())).append(',').append(rating);
            }
            // The set of names is stored on the session before the lists are sent.
            who.friends(names);
            who.send(Message.of(MessageType.FRIENDS, list.toString()));
            // Pending request names are joined with ';', and an empty string means none.
            who.send(Message.of(MessageType.FRIEND_REQUESTS, String.join(";", requests)));
        });
    }

    private void change(Session me, String otherName, Change change,
                        String failCode, String failText) {
        attempt(me, () -> {
            if (change.run()) {
                refreshBoth(me, otherName);
            } else {
                error(me, failCode, failText);
            }
        });
    }

    /** Redraws the caller, and the other player too when they are online. */
    private void refreshBoth(Session me, String otherName) {
        // Each refresh runs its own attempt, so a database failure while refreshing the other
        // player is reported to that player, not the caller.
        refresh(me);
        Session other = sessions.find(otherName);
        if (other != null) {
            refresh(other);
        }
    }

    private static void attempt(Session who, Work work) {
        // Only SQLException is caught here; runtime exceptions pass on to the caller.
        try {
            work.run();
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "friend request failed for " + who.name(), e);
            error(who, "SERVER_ERROR", "the server could not save that, try again");
        }
    }

    private static void error(Session who, String code, String text) {
        who.send(Message.of(MessageType.ERROR, code, text));
    }

    /**
     * Work and Change exist because the standard functional interfaces cannot throw the checked
     * SQLException.
     */
    private interface Work {
        void run() throws SQLException;
    }

    private interface Change {
        boolean run() throws SQLException;
    }
}
