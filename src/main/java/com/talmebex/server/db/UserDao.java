/*
 * Reads and inserts rows of the users table on a caller-owned connection. findByName maps one row
 * to a UserRow, and insert adds an account, sets the bot flag from the name prefix and returns the
 * generated id.
 */
package com.talmebex.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

public final class UserDao {

    private final Connection connection;

    public UserDao(Connection connection) {
        this.connection = connection;
    }

    public Optional<UserRow> findByName(String username) throws SQLException {
        String sql = "SELECT id, username, password_hash, salt, rating, "
                + "version, is_bot FROM users WHERE username = ?";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setString(1, username);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) {
                    return Optional.empty();
                }
                // Columns are read by name, and the integer is_bot column becomes true only when
                // it equals 1.
                return Optional.of(new UserRow(
                        rows.getLong("id"),
                        rows.getString("username"),
                        rows.getString("password_hash"),
                        rows.getString("salt"),
                        rows.getInt("rating"),
                        rows.getInt("version"),
                        rows.getInt("is_bot") == 1));
            }
        }
    }

    /** Accounts whose names start with "bot_" are flagged as bots on creation. */
    public static boolean isTestBot(String username) {
        // Case-sensitive prefix test; a null username throws NullPointerException.
        return username.startsWith("bot_");
    }

    /** @return the new account id */
    public long insert(String username, String passwordHash, String salt,
            int startRating) throws SQLException {
        String sql = "INSERT INTO users (username, password_hash, salt, "
                + "rating, is_bot) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement insert = connection.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, username);
            insert.setString(2, passwordHash);
            insert.setString(3, salt);
            insert.setInt(4, startRating);
            // The flag depends on the name alone: "bot_alpha" is stored with is_bot 1 and "alpha"
            // with 0.
            insert.setInt(5, isTestBot(username) ? 1 : 0);
            insert.executeUpdate();
            // RETURN_GENERATED_KEYS above makes the new row's id readable here as the first column
            // of the first key row.
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }
}
