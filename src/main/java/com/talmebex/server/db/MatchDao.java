package com.talmebex.server.db;

import com.talmebex.server.Elo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Writes a finished match: the history rows and the rating change, in one transaction.
 *
 * <p>Rating changes carry a version guard. Each update checks that the user row is still at the
 * version it was read at, bumps it, and retries the whole transaction when it moved.
 */
public final class MatchDao {

    /** How many times a match write is attempted when the rating rows move under it. */
    private static final int MAX_ATTEMPTS = 3;

    /** The connection that the match is written through. */
    private final Connection connection;

    /** The Elo K-factor. */
    private final int eloK;

    /** A test hook that is called at named steps of the write. */
    private final Checkpoint checkpoint;

    /** Thrown when a rating row moved between the read and the guarded update. */
    private static final class VersionConflict extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /** The two ratings after the match. Unrated games do not report any. */
    public record NewRatings(int playerA, int playerB) { }

    /**
     * A callback that a test uses to pause the write at a named step.
     */
    @FunctionalInterface
    public interface Checkpoint {
        void at(String step) throws SQLException;
    }

    /** Makes a writer for a match. */
    public MatchDao(Connection connection, int eloK) {
        this(connection, eloK, step -> { });
    }

    /** Makes a writer for a match, with a hook for tests. */
    public MatchDao(Connection connection, int eloK, Checkpoint checkpoint) {
        this.connection = connection;
        this.eloK = eloK;
        this.checkpoint = checkpoint;
    }

    /**
     * Saves a match, history, and rating change in one transaction.
     *
     * @return the new ratings, or {@code null} for an unrated game
     */
    public NewRatings save(MatchRecord match) throws SQLException {
        // Each attempt starts a new transaction and reads the ratings again. With three attempts,
        // the third conflict turns into an SQLException.
        for (int attempt = 1; ; attempt++) {
            try {
                return saveOnce(match);
            } catch (VersionConflict conflict) {
                if (attempt == MAX_ATTEMPTS) {
                    // The match row was rolled back and has no id, so the message names the match
                    // by its end time.
                    throw new SQLException("match " + match.endedAt()
                            + " kept conflicting with rating changes", conflict);
                }
            }
        }
    }

    /** Saves the whole match in one transaction. Throws {@link VersionConflict} to be retried. */
    private NewRatings saveOnce(MatchRecord match) throws SQLException {
        // The match, its events, the ratings and the streaks all commit together or not at all.
        connection.setAutoCommit(false);
        try {
            long matchId = insertMatch(match);
            insertEvents(matchId, match);
            checkpoint.at("after-events");
            NewRatings ratings = match.rated() ? updateRatings(match) : null;
            // Streaks are written for unrated games too.
            raiseBestStreak(match.playerA(), match.bestStreakA());
            raiseBestStreak(match.playerB(), match.bestStreakB());
            checkpoint.at("before-commit");
            connection.commit();
            return ratings;
        } catch (SQLException | RuntimeException e) {
            // VersionConflict is a RuntimeException, so it is caught here as well, and the
            // rollback runs before any retry.
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /** Inserts the match row and returns its id. */
    private long insertMatch(MatchRecord match) throws SQLException {
        try (PreparedStatement q = connection.prepareStatement(
                "INSERT INTO matches (player_a, player_b, winner, end_reason, seed,"
                        + " duration_ms, started_at, ended_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            q.setLong(1, match.playerA());
            q.setLong(2, match.playerB());
            // A match with no winner is stored with a NULL winner column.
            if (match.winner() == null) {
                q.setNull(3, Types.INTEGER);
            } else {
                q.setLong(3, match.winner());
            }
            q.setString(4, match.endReason());
            q.setLong(5, match.seed());
            q.setLong(6, match.durationMs());
            q.setString(7, match.startedAt());
            q.setString(8, match.endedAt());
            q.executeUpdate();
            try (ResultSet keys = q.getGeneratedKeys()) {
                // The id comes from the generated key of the insert that just ran.
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    /** Writes the match's events, one row each, in one batch. */
    private void insertEvents(long matchId, MatchRecord match) throws SQLException {
        // An empty event list skips the insert entirely instead of running an empty batch.
        if (match.events().isEmpty()) {
            return;
        }
        try (PreparedStatement q = connection.prepareStatement(
                "INSERT INTO match_events (match_id, tick, user_id, event_type, detail)"
                        + " VALUES (?, ?, ?, ?, ?)")) {
            for (MatchRecord.EventRow event : match.events()) {
                q.setLong(1, matchId);
                q.setInt(2, event.tick());
                q.setLong(3, event.userId());
                q.setString(4, event.type());
                q.setString(5, event.detail());
                q.addBatch();
            }
            q.executeBatch();
        }
    }

    /** Keeps the highest streak a player has ever reached. */
    private void raiseBestStreak(long userId, int streak) throws SQLException {
        try (PreparedStatement q = connection.prepareStatement(
                "UPDATE users SET best_streak = ? WHERE id = ? AND best_streak < ?")) {
            q.setInt(1, streak);
            q.setLong(2, userId);
            q.setInt(3, streak);
            q.executeUpdate();
        }
    }

    /** Applies the Elo change to both players, each behind its own version guard. */
    private NewRatings updateRatings(MatchRecord match) throws SQLException {
        // A rated match needs a winner; a null here fails the unboxing with NullPointerException,
        // which rolls the whole save back.
        long winnerId = match.winner();
        // Whoever is not the winner is the loser.
        long loserId = winnerId == match.playerA() ? match.playerB() : match.playerA();
        int[] winner = readRating(winnerId);
        int[] loser = readRating(loserId);
        int gain = Elo.winnerGain(winner[0], loser[0], eloK);
        // Sits between the reads and the guarded writes, so a test can move a version in that gap.
        checkpoint.at("before-update");
        // The change is zero-sum: with a gain of 16, 1500 becomes 1516 and 1480 becomes 1464.
        int newWinner = winner[0] + gain;
        int newLoser = loser[0] - gain;
        // If the loser's guard fails after the winner's update went through, the rollback undoes
        // both.
        writeRating(winnerId, winner[1], newWinner, "wins");
        writeRating(loserId, loser[1], newLoser, "losses");
        // Puts the two ratings back in player A, player B order.
        return winnerId == match.playerA()
                ? new NewRatings(newWinner, newLoser)
                : new NewRatings(newLoser, newWinner);
    }

    /** Returns {rating, version} for a user. */
    private int[] readRating(long userId) throws SQLException {
        try (PreparedStatement q = connection.prepareStatement(
                "SELECT rating, version FROM users WHERE id = ?")) {
            q.setLong(1, userId);
            try (ResultSet r = q.executeQuery()) {
                if (!r.next()) {
                    throw new SQLException("no user with id " + userId);
                }
                return new int[] {r.getInt("rating"), r.getInt("version")};
            }
        }
    }

    /** Writes a new rating only while the version is unchanged, otherwise signals a conflict. */
    private void writeRating(long userId, int expectedVersion, int newRating, String counter)
            throws SQLException {
        // The counter is a fixed literal ("wins" or "losses"), never anything from a request.
        String sql = "UPDATE users SET rating = ?, " + counter + " = " + counter + " + 1,"
                + " version = version + 1 WHERE id = ? AND version = ?";
        try (PreparedStatement q = connection.prepareStatement(sql)) {
            q.setInt(1, newRating);
            q.setLong(2, userId);
            q.setInt(3, expectedVersion);
            // No row changed means the version moved since the read, or the user is gone.
            if (q.executeUpdate() != 1) {
                throw new VersionConflict();
            }
        }
    }
}
