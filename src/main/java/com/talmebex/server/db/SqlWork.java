package com.talmebex.server.db;

import java.sql.Connection;
import java.sql.SQLException;

/** One unit of database work; it receives the connection it is allowed to use. */
@FunctionalInterface
public interface SqlWork<T> {
    /** Runs the work on the given connection. */
    T run(Connection connection) throws SQLException;
}
