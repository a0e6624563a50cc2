package com.talmebex.server;

import com.talmebex.server.db.Storage;
import com.talmebex.shared.GameLog;
import com.talmebex.shared.Protocol;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;

/**
 * Entry point. Contains no server logic — it parses arguments, prepares the log, opens the
 * {@link Storage} and constructs one {@link Server} with it. Defaults: port 5555, database
 * {@code data/talmebex.db}.
 */
public final class ServerMain {

    private static final Path DEFAULT_DB = Path.of("data", "talmebex.db");

    private ServerMain() { }

    public static void main(String[] args) throws IOException, SQLException {
        int port = Protocol.DEFAULT_PORT;
        Path db = DEFAULT_DB;
        // Each flag takes the next argument. A flag given last with no value is ignored, unknown
        // arguments are skipped, and a repeated flag keeps its last value.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--db")) {
                db = Path.of(args[i + 1]);
            }
        }
        GameLog.init("server");
        Storage storage = Storage.open(db);
        Server server = new Server(port, storage.config(), storage);
        server.start();
        // Reports the actually bound port, which differs from the argument when --port 0 is given.
        System.out.println("started on port " + server.port() + ", database " + db.toAbsolutePath());
    }
}
