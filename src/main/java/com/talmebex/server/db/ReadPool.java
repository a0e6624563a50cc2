package com.talmebex.server.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A small fixed set of connections for reading.
 *
 * <p>Reads are not queued behind writes, so several can run at once. Each connection is taken by
 * one caller at a time, which keeps two queries from ever interleaving on the same
 * {@link Connection}.
 */
public final class ReadPool implements AutoCloseable {

    /** The connections that are currently free to use. */
    private final BlockingQueue<Connection> free;

    /** Every connection in the pool, kept so they can all be closed at the end. */
    private final List<Connection> all = new ArrayList<>();

    /**
     * Opens the read connections.
     *
     * @param jdbcUrl the database URL
     * @param size how many connections to open; fixed for the life of the pool
     * @throws SQLException if a connection cannot be opened
     */
    public ReadPool(String jdbcUrl, int size) throws SQLException {
        // Holds exactly size connections, so returning one never overflows it. A size below 1
        // makes ArrayBlockingQueue throw IllegalArgumentException.
        this.free = new ArrayBlockingQueue<>(size);
        try {
            for (int i = 0; i < size; i++) {
                Connection connection = Database.open(jdbcUrl);
                all.add(connection);
                free.add(connection);
            }
        } catch (SQLException e) {
            // The connections opened before the failure are closed, as no pool is handed out.
            try {
                close();
            } catch (SQLException closing) {
                e.addSuppressed(closing);
            }
            throw e;
        }
    }

    /** Runs work on a free connection, waiting for one if they are all in use. */
    public <T> T read(SqlWork<T> work) throws SQLException {
        Connection connection;
        try {
            // Blocks until another caller hands a connection back.
            connection = free.take();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new SQLException("interrupted while waiting for a database connection", e);
        }
        try {
            return work.run(connection);
        } finally {
            // Goes back to the free queue even when the work throws, so the pool never shrinks.
            free.add(connection);
        }
    }

    @Override
    public void close() throws SQLException {
        SQLException first = null;
        for (Connection connection : all) {
            try {
                connection.close();
            } catch (SQLException e) {
                // Keeps the first failure but still tries to close the rest.
                first = first == null ? e : first;
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
