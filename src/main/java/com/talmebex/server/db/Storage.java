package com.talmebex.server.db;

import com.talmebex.server.ai.AiLord;
import com.talmebex.shared.GameConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

/**
 * Database access for the server: pooled reads, a single writer, the
 * authentication service and the loaded game configuration.
 */
public final class Storage implements AutoCloseable {

    private final GameConfig config;
    private final ReadPool reads;
    private final DbWriter writes;
    private final AuthService auth;
    private final int eloK;
    private final long botUserId;

    private Storage(GameConfig config, ReadPool reads, DbWriter writes,
            AuthService auth, long botUserId) {
        this.config = config;
        this.reads = reads;
        this.writes = writes;
        this.auth = auth;
        // Read once here. A changed elo_k only takes effect in a new Storage.
        this.eloK = (int) config.setting("elo_k");
        this.botUserId = botUserId;
    }

    /**
     * Opens the database file, initializes it, loads the configuration
     * and locates the AI account, which the seed must have created.
     */
    public static Storage open(Path file) throws SQLException {
        try {
            // The folder must exist before the database file can be opened. The I/O failure is
            // rethrown so open reports a single exception type.
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new SQLException("cannot create the folder for " + file, e);
        }
        String url = Database.fileUrl(file);

        GameConfig config;
        // This short-lived connection creates the schema and loads the config. It is closed before
        // the pool and writer connect, so they always see an initialized database.
        try (Connection setup = Database.open(url)) {
            Database.initialize(setup);
            config = new ConfigDao(setup).load();
        }

        ReadPool reads = new ReadPool(url, 3);
        DbWriter writes = new DbWriter(url);
        AuthService auth = new AuthService(reads, writes,
                (int) config.setting("start_rating"));

        // Exact-name lookup. Opening fails outright if the seed did not create this account, and
        // then closes the writer and the pool it had opened.
        long botId;
        try {
            botId = reads.read(c -> new UserDao(c)
                    .findByName(AiLord.NAME)
                    .orElseThrow(() -> new SQLException(
                            "the seed has no AI lord account"))
                    .id());
        } catch (SQLException e) {
            try (reads; writes) {
                throw e;
            }
        }

        return new Storage(config, reads, writes, auth, botId);
    }

    public GameConfig config() {
        return config;
    }

    public AuthService auth() {
        return auth;
    }

    public long botUserId() {
        return botUserId;
    }

    /** Submits the finished match; the future carries the new ratings. */
    public CompletableFuture<MatchDao.NewRatings> saveMatch(
            MatchRecord match) {
        // Runs asynchronously on the single writer, using the K factor captured at open.
        return writes.submit(c -> new MatchDao(c, eloK).save(match));
    }

    /** Runs the work on a pooled read connection. */
    public <T> T read(SqlWork<T> work) throws SQLException {
        return reads.read(work);
    }

    /** Runs the work on the writer and waits for its result. */
    public <T> T write(SqlWork<T> work) throws SQLException {
        return writes.call(work);
    }

    @Override
    public void close() throws SQLException {
        // The writer is closed first. The finally block closes the read pool even if closing the
        // writer throws.
        try {
            writes.close();
        } finally {
            reads.close();
        }
    }
}
