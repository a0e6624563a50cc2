/*
 * Answers two client requests, the leaderboard and one player's stats, by reading storage and
 * sending the result back to the requesting session as a single message. A player's stats need a
 * second read for the requester's head-to-head record against that player. Any SQLException from
 * either read goes to fail, which logs the error and sends the client a generic SERVER_ERROR in
 * place of the reply.
 */
package com.talmebex.server;

import com.talmebex.server.db.StatsDao;
import com.talmebex.server.db.Storage;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the leaderboard and player details for the client from the database.
 */
final class StatsService {

    private static final Logger LOG = Logger.getLogger(StatsService.class.getName());

    private final Storage storage;

    StatsService(Storage storage) {
        this.storage = storage;
    }

    void leaderboard(Session to) {
        try {
            List<StatsDao.Rank> ranks = storage.read(c -> new StatsDao(c).leaderboard());
            // Rows are joined with ';' and fields with ','. Two rows give
            // "1,p1,1500,10,2;2,p2,1400,8,5", and an empty leaderboard gives an empty string.
            StringBuilder list = new StringBuilder();
            for (StatsDao.Rank r : ranks) {
                list.append(list.isEmpty() ? "" : ";").append(r.rank()).append(',')
                        .append(r.name()).append(',').append(r.rating()).append(',')
                        .append(r.wins()).append(',').append(r.losses());
            }
            to.send(Message.of(MessageType.LEADERBOARD, list.toString()));
        } catch (SQLException e) {
            fail(to, e);
        }
    }

    void stats(Session to, String name) {
        try {
            Optional<StatsDao.PlayerStats> found = storage.read(c -> new StatsDao(c).stats(name));
            // An unknown name gets a NO_SUCH_USER error, and the method returns before any
            // head-to-head read.
            if (found.isEmpty()) {
                to.send(Message.of(MessageType.ERROR, "NO_SUCH_USER",
                        "there is no player called " + name));
                return;
            }
            StatsDao.PlayerStats s = found.get();
            // When players look themselves up, the record is 0 wins and 0 losses and the second
            // read is skipped.
            StatsDao.HeadToHead h2h = s.userId() == to.userId()
                    ? new StatsDao.HeadToHead(0, 0)
                    : storage.read(c -> new StatsDao(c).headToHead(to.userId(), s.userId()));
            // Field order is name, rating, wins, losses, best streak, favourite troop, average
            // match millis, then head-to-head wins and losses.
            to.send(Message.of(MessageType.STATS,
                    s.name(), Integer.toString(s.rating()),
                    Integer.toString(s.wins()), Integer.toString(s.losses()),
                    Integer.toString(s.bestStreak()), s.favoriteTroop(),
                    Long.toString(s.avgMatchMs()),
                    Integer.toString(h2h.wins()), Integer.toString(h2h.losses())));
        } catch (SQLException e) {
            fail(to, e);
        }
    }

    private static void fail(Session to, SQLException e) {
        // The requester's name and the exception are logged here, while the client receives only
        // the fixed text below.
        LOG.log(Level.SEVERE, "stats read failed for " + to.name(), e);
        to.send(Message.of(MessageType.ERROR, "SERVER_ERROR",
                "the server could not read the stats"));
    }
}
