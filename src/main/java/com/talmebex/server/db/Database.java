package com.talmebex.server.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

/**
 * Opens SQLite connections and lays down the schema and the seed data.
 *
 * <p>The schema ({@code schema.sql} beside this class) creates only the tables that are missing,
 * and every seed row ({@code seed.txt}) goes in with INSERT OR IGNORE on its table's key, so
 * initializing a database that is already set up changes nothing: its accounts, matches and
 * friendships stay, and no seed row is added twice.
 *
 * <p>{@code seed.txt} holds one block a table: a line {@code [table]}, a line of column names,
 * then one row a line, cells split by {@code |}. An empty cell is NULL; {@code #} starts a comment.
 */
public final class Database {

    /**
     * Static helpers only; never instantiated.
     */
    private Database() { }

    /** The JDBC URL of a database file. */
    public static String fileUrl(Path file) {
        // An absolute path keeps the URL independent of the working directory.
        return "jdbc:sqlite:" + file.toAbsolutePath();
    }

    /** Opens a connection that waits for a busy database instead of failing at once. */
    public static Connection open(String url) throws SQLException {
        Connection connection = DriverManager.getConnection(url);
        try (Statement s = connection.createStatement()) {
            s.execute("PRAGMA busy_timeout = 10000");
            // SQLite enforces foreign keys only when this is on, and the setting lasts for this
            // connection alone, so every connection needs it.
            s.execute("PRAGMA foreign_keys = ON");
        }
        return connection;
    }

    /** A private in-memory database holding the schema and the seed. */
    public static Connection openMemory() throws SQLException {
        // Each ":memory:" connection has a database of its own that disappears when it closes, so
        // it must be initialized right here.
        Connection connection = open("jdbc:sqlite::memory:");
        initialize(connection);
        return connection;
    }

    /** Creates the missing tables and adds the missing seed rows, in one transaction. */
    public static void initialize(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            // Readers and the writer work on separate connections; WAL lets them run side by side.
            s.execute("PRAGMA journal_mode = WAL");
            connection.setAutoCommit(false);
            try {
                // Statements are split on ";" and blank pieces, such as the one after the last
                // semicolon, are skipped.
                for (String ddl : resource("schema.sql").split(";")) {
                    if (!ddl.isBlank()) {
                        s.execute(ddl);
                    }
                }
                seed(connection);
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                // Undoes both the tables and the seed rows from this attempt before the exception
                // is rethrown.
                connection.rollback();
                throw e;
            } finally {
                // The connection is handed back in autocommit mode whether or not the work
                // succeeded.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Holds at most one open PreparedStatement at a time, the one for the current table. It is
     * closed when the next table's columns arrive and again in the finally block.
     */
    private static void seed(Connection connection) throws SQLException {
        PreparedStatement insert = null;
        // Set by a [table] line, until the next line names that table's columns.
        String awaitingColumns = null;
        try {
            for (String raw : resource("seed.txt").split("\n")) {
                String line = raw.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[")) {
                    // Drops the first and last characters, so "[accounts]" becomes "accounts".
                    awaitingColumns = line.substring(1, line.length() - 1);
                    continue;
                }
                // The -1 limit keeps trailing empty cells. Example: "a||" gives three cells, so
                // the last two still bind as NULL instead of vanishing.
                String[] cells = line.split("\\|", -1);
                if (awaitingColumns != null) {
                    if (insert != null) {
                        insert.close();
                    }
                    // Column names are stripped, so spaces around "|" in the header do not reach
                    // the SQL.
                    String columns = String.join(", ", Arrays.stream(cells).map(String::strip).toList());
                    // One "?" per column. Example: columns "id|name" give "INSERT OR IGNORE INTO t
                    // (id, name) VALUES (?, ?)".
                    insert = connection.prepareStatement("INSERT OR IGNORE INTO " + awaitingColumns + " ("
                            + columns + ") VALUES (" + String.join(", ",
                            Collections.nCopies(cells.length, "?")) + ")");
                    // Cleared so the following lines are treated as data rows for this statement.
                    awaitingColumns = null;
                    continue;
                }
                for (int i = 0; i < cells.length; i++) {
                    String cell = cells[i].strip();
                    // Every value is bound as text, and a cell that is empty after stripping
                    // becomes SQL NULL.
                    insert.setString(i + 1, cell.isEmpty() ? null : cell);
                }
                insert.executeUpdate();
            }
        } finally {
            if (insert != null) {
                insert.close();
            }
        }
    }

    private static String resource(String name) {
        try (InputStream in = Database.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            // The whole resource is decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read resource " + name, e);
        }
    }
}
