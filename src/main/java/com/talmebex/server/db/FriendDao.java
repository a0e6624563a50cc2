package com.talmebex.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The friendship table of accounts and the requests that bind them.
 *
 * <p>A friendship is one row between a pair of users and can be seen from either end. The pair is
 * stored lowest user id first, so there is at most one row per pair, whoever asked. A request for
 * a pair that already has a row is ignored by the insert and answered from the existing row; if
 * the other side had asked first, the request accepts theirs.
 */
public final class FriendDao {

    /**
     * One entry in a list of friends.
     *
     * @param name the friend's user name
     * @param rating the friend's current rating
     */
    public record Friend(String name, int rating) { }

    /** The connection to read and write through. */
    private final Connection connection;

    /**
     * Makes a store over an open connection.
     *
     * @param connection an open connection with the schema already laid down
     */
    public FriendDao(Connection connection) {
        this.connection = connection;
    }

    /** Asks {@code targetName} to be friends with {@code me}. Reports a code, not an exception. */
    public String request(long me, String targetName) throws SQLException {
        // Inserting, reading back and accepting either all commit together or all roll back.
        connection.setAutoCommit(false);
        try {
            String code = requestInTransaction(me, targetName);
            connection.commit();
            return code;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            // Runs even after a failure, so whoever uses this connection next finds it back in
            // auto-commit.
            connection.setAutoCommit(true);
        }
    }

    /** Everything {@link #request} decides and writes, inside one transaction. */
    private String requestInTransaction(long me, String targetName) throws SQLException {
        // Accounts without a password are reported as unknown, exactly like names that do not
        // exist.
        long other = idOf(targetName);
        if (other < 0) {
            return "NO_SUCH_USER";
        }
        // The self check comes after the lookup, so an unknown name is reported before a request
        // to oneself.
        if (other == me) {
            return "SELF";
        }
        try (PreparedStatement q = connection.prepareStatement(
                "INSERT OR IGNORE INTO friendships (user_low, user_high, requested_by, status) "
                        + "VALUES (?, ?, ?, 'PENDING')")) {
            setPair(q, 1, me, other);
            q.setLong(3, me);
            // INSERT OR IGNORE changes 0 rows when the pair already has a row, which leads to the
            // lookup below.
            if (q.executeUpdate() == 1) {
                return "OK";
            }
        }
        // The pair already has a relationship. Look at it: accepted already, already waiting,
        // or waiting on the other side, which turns this click into an acceptance.
        try (PreparedStatement q = connection.prepareStatement(
                "SELECT requested_by, status FROM friendships WHERE user_low = ? AND user_high = ?")) {
            setPair(q, 1, me, other);
            try (ResultSet r = q.executeQuery()) {
                // The insert was just ignored, so the pair's row is expected to be there.
                r.next();
                if (r.getString("status").equals("ACCEPTED")) {
                    return "ALREADY_FRIENDS";
                }
                if (r.getLong("requested_by") == me) {
                    return "ALREADY_SENT";
                }
            }
        }
        // Reaching this point means the other user asked first and is still pending, so this
        // request accepts theirs.
        return setAccepted(me, other) ? "ACCEPTED" : "ALREADY_FRIENDS";
    }

    /** {@code me} accepts {@code otherName}'s pending request. False if there was none to find. */
    public boolean accept(long me, String otherName) throws SQLException {
        long other = idOf(otherName);
        // An unknown name short-circuits, and setAccepted is never run.
        return other >= 0 && setAccepted(me, other);
    }

    /** {@code me} declines {@code otherName}'s pending request. Only a request is ever removed. */
    public boolean decline(long me, String otherName) throws SQLException {
        long other = idOf(otherName);
        if (other < 0) {
            return false;
        }
        try (PreparedStatement q = connection.prepareStatement(
                "DELETE FROM friendships WHERE user_low = ? AND user_high = ? "
                        + "AND status = 'PENDING' AND requested_by = ?")) {
            setPair(q, 1, me, other);
            // Only the other user's request can be declined; a request this user sent does not
            // match.
            q.setLong(3, other);
            return q.executeUpdate() == 1;
        }
    }

    /** Unfriends {@code otherName}. Only an accepted friendship is ever removed. */
    public boolean remove(long me, String otherName) throws SQLException {
        long other = idOf(otherName);
        if (other < 0) {
            return false;
        }
        try (PreparedStatement q = connection.prepareStatement(
                "DELETE FROM friendships WHERE user_low = ? AND user_high = ? "
                        + "AND status = 'ACCEPTED'")) {
            // Either side may unfriend, since nothing here checks who asked.
            setPair(q, 1, me, other);
            return q.executeUpdate() == 1;
        }
    }

    /** The accepted friends of {@code me}, each marked with their current rating. */
    public List<Friend> friends(long me) throws SQLException {
        List<Friend> friends = new ArrayList<>();
        try (PreparedStatement q = connection.prepareStatement(
                otherSide("u.username, u.rating") + " AND f.status = 'ACCEPTED' ORDER BY u.username")) {
            // The three placeholders that otherSide adds.
            q.setLong(1, me);
            q.setLong(2, me);
            q.setLong(3, me);
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) {
                    friends.add(new Friend(r.getString(1), r.getInt(2)));
                }
            }
        }
        return friends;
    }

    /** The names that have sent {@code me} requests and are still waiting for an answer. */
    public List<String> requestsTo(long me) throws SQLException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement q = connection.prepareStatement(
                otherSide("u.username") + " AND f.status = 'PENDING' AND f.requested_by <> ?"
                        + " ORDER BY u.username")) {
            q.setLong(1, me);
            q.setLong(2, me);
            q.setLong(3, me);
            // The fourth placeholder leaves out requests this user sent.
            q.setLong(4, me);
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) {
                    names.add(r.getString(1));
                }
            }
        }
        return names;
    }

    /** Selects columns of the other user, only for rows involving {@code me}. Binds three. */
    private static String otherSide(String columns) {
        // The CASE picks whichever column of the pair is not me, so the join reaches the other
        // user from either end.
        return "SELECT " + columns + " FROM friendships f JOIN users u ON u.id = "
                + "CASE WHEN f.user_low = ? THEN f.user_high ELSE f.user_low END "
                + "WHERE (f.user_low = ? OR f.user_high = ?)";
    }

    /** Flips a pending request addressed to {@code me} into a friendship. True on exactly one row. */
    private boolean setAccepted(long me, long other) throws SQLException {
        try (PreparedStatement q = connection.prepareStatement(
                "UPDATE friendships SET status = 'ACCEPTED' WHERE user_low = ? AND user_high = ? "
                        + "AND status = 'PENDING' AND requested_by = ?")) {
            setPair(q, 1, me, other);
            // Matching requested_by against the other user means nobody can accept their own
            // request.
            q.setLong(3, other);
            return q.executeUpdate() == 1;
        }
    }

    /** The id of an account that can actually sign in, or -1. Rows without a password never qualify. */
    private long idOf(String username) throws SQLException {
        try (PreparedStatement q = connection.prepareStatement(
                "SELECT id FROM users WHERE username = ? AND password_hash <> '-'")) {
            q.setString(1, username);
            try (ResultSet r = q.executeQuery()) {
                return r.next() ? r.getLong(1) : -1;
            }
        }
    }

    /** Binds two user ids to the two pair columns, lowest first. */
    private static void setPair(PreparedStatement q, int at, long a, long b) throws SQLException {
        // The pair binds the same way whatever the order: ids 7 and 3 become (3, 7).
        q.setLong(at, Math.min(a, b));
        q.setLong(at + 1, Math.max(a, b));
    }
}
