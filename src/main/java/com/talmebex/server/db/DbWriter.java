package com.talmebex.server.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread and one connection that every change of state goes through.
 *
 * <p>Writes are queued onto a single thread, so they run one at a time and cannot race each
 * other. Failures reach callers as plain {@link SQLException}s.
 */
public final class DbWriter implements AutoCloseable {

    /** The single writer thread that has sole access to the connection. */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        // A daemon thread does not keep the JVM running once everything else has stopped.
        Thread t = new Thread(task, "db-writer");
        t.setDaemon(true);
        return t;
    });

    /** The one connection that is used only from this class's thread. */
    private final Connection connection;

    /**
     * Opens the one writer connection.
     *
     * @param jdbcUrl the database URL
     * @throws SQLException if the connection cannot be opened
     */
    public DbWriter(String jdbcUrl) throws SQLException {
        this.connection = Database.open(jdbcUrl);
    }

    /** Queues a unit of work; it runs on the writer thread, which owns the connection. */
    public <T> CompletableFuture<T> submit(SqlWork<T> work) {
        // SQLException is checked, so it travels inside a CompletionException. get() unwraps that,
        // and the SQLException becomes the cause of the ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run(connection);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, thread);
    }

    /** Runs work on the writer thread and waits for the answer. */
    public <T> T call(SqlWork<T> work) throws SQLException {
        try {
            return submit(work).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new SQLException("interrupted while waiting for a database write", e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof SQLException sql) {
                throw sql;
            }
            // Anything that is not an SQLException still reaches the caller as one, with the
            // original as its cause.
            throw new SQLException("database write failed", e.getCause());
        }
    }

    /** Waits for the writes already queued to finish, then closes the connection. */
    @Override
    public void close() throws SQLException {
        thread.close();
        connection.close();
    }
}
