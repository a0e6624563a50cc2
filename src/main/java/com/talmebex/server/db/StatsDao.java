/*
 * Runs read-only queries on one caller-owned connection, which it never closes. leaderboard ranks
 * human accounts, stats reads one user row and then runs two follow-up queries for the favourite
 * troop and the average match length, and headToHead counts results between two ids. Each
 * statement and result set is closed by try-with-resources before returning.
 */
package com.talmebex.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Read queries for the leaderboard, a player's statistics and the
 * head-to-head record between two players.
 */
public final class StatsDao {

    /**
     * Bound into the LIMIT placeholder, so at most this many rows come back, or fewer when there
     * are fewer human accounts.
     */
    public static final int LEADERBOARD_SIZE = 20;

    private final Connection connection;

    public StatsDao(Connection connection) {
        this.connection = connection;
    }

    /**
     * One leaderboard row; rank is 1-based and comes from the row's position in the sorted result,
     * not from the database.
     */
    public record Rank(int rank, String name, int rating, int wins, int losses) {
    }

    public List<Rank> leaderboard() throws SQLException {
        List<Rank> ranks = new ArrayList<>();
        String sql = "SELECT username, rating, wins, losses FROM users "
                + "WHERE is_bot = 0 ORDER BY rating DESC, username "
                + "LIMIT ?";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setInt(1, LEADERBOARD_SIZE);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    // ranks.size() + 1 numbers rows in read order, so equal ratings still get
                    // distinct ranks; two players at 1500 in third and fourth place become 3 and
                    // 4, ordered by username.
                    ranks.add(new Rank(ranks.size() + 1, rows.getString(1),
                            rows.getInt(2), rows.getInt(3), rows.getInt(4)));
                }
            }
        }
        return ranks;
    }

    public record PlayerStats(
            long userId,
            String name,
            int rating,
            int wins,
            int losses,
            int bestStreak,
            String favoriteTroop,
            long avgMatchMs
    ) {
    }

    /** Empty if the player does not exist. */
    public Optional<PlayerStats> stats(String username) throws SQLException {
        String sql = "SELECT id, username, rating, wins, losses, best_streak "
                + "FROM users WHERE username = ?";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setString(1, username);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    return Optional.empty();
                }
                // The id is read first because both helper queries below need it; they run on the
                // same connection while this result set is still open.
                long id = rows.getLong(1);
                return Optional.of(new PlayerStats(
                        id,
                        rows.getString(2),
                        rows.getInt(3),
                        rows.getInt(4),
                        rows.getInt(5),
                        rows.getInt(6),
                        favoriteTroop(id),
                        averageMatchMs(id)));
            }
        }
    }

    /** The troop bought most often; empty when nothing was bought yet. */
    private String favoriteTroop(long userId) throws SQLException {
        // Counts BUY_TROOP events per detail value; a tie on count goes to the alphabetically
        // first detail, and LIMIT 1 keeps only that one.
        String sql = "SELECT detail, COUNT(*) FROM match_events "
                + "WHERE user_id = ? AND event_type = 'BUY_TROOP' "
                + "GROUP BY detail ORDER BY COUNT(*) DESC, detail LIMIT 1";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setLong(1, userId);
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? rows.getString(1) : "";
            }
        }
    }

    private long averageMatchMs(long userId) throws SQLException {
        String sql = "SELECT AVG(duration_ms) FROM matches "
                + "WHERE player_a = ? OR player_b = ?";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setLong(1, userId);
            query.setLong(2, userId);
            try (ResultSet rows = query.executeQuery()) {
                // AVG over no matching rows is SQL NULL, which getDouble reports as 0, so a player
                // without matches gets 0; otherwise the value is rounded, e.g. 1500.5 becomes
                // 1501.
                return rows.next() ? Math.round(rows.getDouble(1)) : 0;
            }
        }
    }

    public record HeadToHead(int wins, int losses) {
    }

    public HeadToHead headToHead(long me, long other) throws SQLException {
        int wins = 0;
        int losses = 0;
        String sql = "SELECT winner, COUNT(*) FROM matches "
                + "WHERE (player_a = ? AND player_b = ?) "
                + "OR (player_a = ? AND player_b = ?) GROUP BY winner";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setLong(1, me);
            query.setLong(2, other);
            query.setLong(3, other);
            query.setLong(4, me);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    long winner = rows.getLong(1);
                    // getLong returns 0 for NULL, so wasNull keeps matches with no recorded winner
                    // out of both totals.
                    if (rows.wasNull()) {
                        continue;
                    }
                    // Any non-null winner other than me counts as a loss.
                    if (winner == me) {
                        wins = rows.getInt(2);
                    } else {
                        losses = rows.getInt(2);
                    }
                }
            }
        }
        return new HeadToHead(wins, losses);
    }
}
