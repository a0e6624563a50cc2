package com.talmebex.server.db;

/** One account as read from the users table (a plain SQL snapshot). */
public record UserRow(
        long id,
        String username,
        String passwordHash,
        String salt,
        int rating,
        int version,
        boolean bot
) {
}
