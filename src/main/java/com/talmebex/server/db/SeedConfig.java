package com.talmebex.server.db;

import com.talmebex.shared.GameConfig;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The fallback configuration, read from an in-memory database holding the seed data.
 *
 * <p>It is loaded once, with the same {@link ConfigDao} a real database is read with.
 */
public final class SeedConfig {

    /** Not instantiable. */
    private SeedConfig() { }

    /** The seed configuration. */
    public static GameConfig get() {
        // The JVM runs a class's initialiser once, on first use, and across threads, so the seed
        // is loaded only once.
        return Holder.CONFIG;
    }

    private static GameConfig load() {
        // The configuration is held in ordinary objects, so the connection is closed once it has
        // been read.
        try (Connection connection = Database.openMemory()) {
            return new ConfigDao(connection).load();
        } catch (SQLException e) {
            // Thrown from the holder's initialiser, so the first get() fails with
            // ExceptionInInitializerError and later calls with NoClassDefFoundError.
            throw new IllegalStateException("the seed data could not be loaded", e);
        }
    }

    /** The loaded configuration, read on first use rather than at class loading. */
    private static final class Holder {
        /** The configuration loaded from the seed data. */
        static final GameConfig CONFIG = load();
    }
}
