/*
 * Runs two harnesses one after the other over the same temporary folder. The first registers alice
 * and checks logins with the right and a wrong password. The second, over the same database file,
 * logs alice in again and compares the row count of each definition table with the size of the
 * matching map in the loaded config.
 */
package com.talmebex.server;

import com.talmebex.shared.MessageCodec;
import com.talmebex.shared.MessageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The server starts over a fresh database file, signs accounts in, and keeps them over a restart. */
class ServerStartTest {

    @TempDir
    Path dir;

    @Test
    void registersLogsInAndKeepsTheAccountOverARestart() throws Exception {
        try (ServerHarness h = new ServerHarness(dir)) {
            // The registering client is closed at once, so the logins below must find the account
            // after its connection ended.
            h.register("alice").close();
            try (ServerHarness.Client c = h.connect()) {
                c.send(MessageType.LOGIN, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
                // The third field of AUTH_OK carries the rating, 1200 for a freshly registered
                // account.
                assertEquals("1200", c.expect(MessageType.AUTH_OK).fields().get(2));
            }
            try (ServerHarness.Client c = h.connect()) {
                c.send(MessageType.LOGIN, "alice", MessageCodec.encodeText("wrong-pw"));
                assertEquals("BAD_CREDENTIALS", c.expect(MessageType.AUTH_FAIL).fields().get(0));
            }
        }
        // A second harness over the same folder opens the same data/test.db file, so this login
        // succeeds only if the first run's account was written to the file.
        try (ServerHarness h = new ServerHarness(dir)) {
            try (ServerHarness.Client c = h.connect()) {
                c.send(MessageType.LOGIN, "alice", MessageCodec.encodeText(ServerHarness.PASSWORD));
                c.expect(MessageType.AUTH_OK);
            }
            // Each definition table must hold exactly one row per type in the config that storage
            // loads, so opening an existing file again adds no duplicate rows.
            for (String table : new String[] {"troop_defs", "tower_defs", "upgrade_defs", "power_defs"}) {
                int rows = h.storage.read(c -> {
                    try (var q = c.createStatement(); var r = q.executeQuery("SELECT COUNT(*) FROM " + table)) {
                        return r.getInt(1);
                    }
                });
                int types = switch (table) {
                    case "troop_defs" -> h.storage.config().troops().size();
                    case "tower_defs" -> h.storage.config().towers().size();
                    case "upgrade_defs" -> h.storage.config().upgrades().size();
                    default -> h.storage.config().powers().size();
                };
                assertEquals(types, rows, table);
            }
        }
    }
}
