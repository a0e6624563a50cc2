/*
 * Loads the game's whole configuration from an open JDBC connection into a GameConfig. load runs
 * six private readers in turn. Each issues one query on the shared connection and turns every row
 * into a shared definition type, keyed by the enum parsed from its id column where the table has
 * one. Each reader closes its own statement and result set, but the connection stays open for the
 * caller to close. Nothing is cached, so every load call reads the tables afresh.
 */
package com.talmebex.server.db;

import com.talmebex.shared.DropEntry;
import com.talmebex.shared.DropKind;
import com.talmebex.shared.GameConfig;
import com.talmebex.shared.MovementType;
import com.talmebex.shared.PowerDef;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.TargetKind;
import com.talmebex.shared.TowerDef;
import com.talmebex.shared.TowerEffect;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeDef;
import com.talmebex.shared.UpgradeType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the catalogue and the balance settings out of the database into a {@link GameConfig}.
 */
public final class ConfigDao {

    /** The connection to read from. */
    private final Connection connection;

    /**
     * Makes a reader over an open connection.
     *
     * @param connection an open connection with the schema already laid down
     */
    public ConfigDao(Connection connection) {
        // Holds the caller's connection without checking it; every reader below runs its query on
        // it.
        this.connection = connection;
    }

    /** Reads the whole configuration out of the database. */
    public GameConfig load() throws SQLException {
        // The arguments are evaluated left to right, so the tables are queried as troops, towers,
        // upgrades, powers, settings, drops; the first reader to throw stops the rest and nothing
        // is returned.
        return new GameConfig(troops(), towers(), upgrades(), powers(), settings(), drops());
    }

    /** Reads every troop definition. */
    private Map<TroopType, TroopDef> troops() throws SQLException {
        // An EnumMap iterates in the enum's declaration order whatever order the rows arrive in,
        // and a repeated id keeps the last row read.
        Map<TroopType, TroopDef> troops = new EnumMap<>(TroopType.class);
        try (PreparedStatement q = connection.prepareStatement("SELECT * FROM troop_defs");
             ResultSet r = q.executeQuery()) {
            while (r.next()) {
                // valueOf throws IllegalArgumentException for an id that names no TroopType; that
                // is not an SQLException, so it passes straight out of load.
                TroopType id = TroopType.valueOf(r.getString("id"));
                // Flag columns count as true only when they equal 1; 0, 2 or a NULL, which getInt
                // reads as 0, all give false.
                troops.put(id, new TroopDef(id, r.getString("name"), r.getInt("cost"),
                        r.getInt("hp"), r.getInt("damage"), r.getInt("range_units"),
                        r.getInt("speed"), r.getInt("attack_ms"), r.getInt("spawn_gap_ms"),
                        r.getInt("armored") == 1,
                        MovementType.valueOf(r.getString("movement")),
                        r.getInt("explodes_once") == 1, r.getString("description")));
            }
        }
        return troops;
    }

    /** Reads every tower definition. */
    private Map<TowerType, TowerDef> towers() throws SQLException {
        Map<TowerType, TowerDef> towers = new EnumMap<>(TowerType.class);
        try (PreparedStatement q = connection.prepareStatement("SELECT * FROM tower_defs");
             ResultSet r = q.executeQuery()) {
            while (r.next()) {
                TowerType id = TowerType.valueOf(r.getString("id"));
                towers.put(id, new TowerDef(id, r.getString("name"), r.getInt("cost"),
                        r.getInt("hp"), r.getInt("damage"), r.getInt("range_units"),
                        r.getInt("fire_ms"), r.getInt("splash_units"),
                        TargetKind.valueOf(r.getString("targets")),
                        TowerEffect.valueOf(r.getString("effect")),
                        r.getInt("spawn_every_ms"), r.getString("description")));
            }
        }
        return towers;
    }

    /** Reads every upgrade, gathering its per-level costs from the three cost columns. */
    private Map<UpgradeType, UpgradeDef> upgrades() throws SQLException {
        Map<UpgradeType, UpgradeDef> upgrades = new EnumMap<>(UpgradeType.class);
        try (PreparedStatement q = connection.prepareStatement("SELECT * FROM upgrade_defs");
             ResultSet r = q.executeQuery()) {
            while (r.next()) {
                UpgradeType id = UpgradeType.valueOf(r.getString("id"));
                // Holds only the non-NULL costs, in column order, so it can be shorter than three.
                List<Integer> costs = new ArrayList<>();
                for (String column : List.of("cost_l1", "cost_l2", "cost_l3")) {
                    int cost = r.getInt(column);
                    // getInt returns 0 for a NULL column, so wasNull is what tells a missing cost
                    // from a real cost of 0. For example, cost_l1 100, cost_l2 250 and cost_l3
                    // NULL give [100, 250]; a NULL in cost_l2 alone moves cost_l3 into second
                    // place.
                    if (!r.wasNull()) {
                        costs.add(cost);
                    }
                }
                // max_level is passed on as stored and is not compared with the number of costs
                // gathered.
                upgrades.put(id, new UpgradeDef(id, r.getString("name"),
                        r.getInt("max_level"), costs, r.getDouble("value_per_level"),
                        r.getString("description")));
            }
        }
        return upgrades;
    }

    /** Reads every power definition. */
    private Map<PowerType, PowerDef> powers() throws SQLException {
        Map<PowerType, PowerDef> powers = new EnumMap<>(PowerType.class);
        try (PreparedStatement q = connection.prepareStatement("SELECT * FROM power_defs");
             ResultSet r = q.executeQuery()) {
            while (r.next()) {
                PowerType id = PowerType.valueOf(r.getString("id"));
                // getLong for the two timings keeps millisecond values larger than an int can
                // hold.
                powers.put(id, new PowerDef(id, r.getString("name"), r.getInt("cost"),
                        r.getLong("cooldown_ms"), r.getLong("duration_ms"),
                        r.getInt("once_per_match") == 1, r.getDouble("value"),
                        r.getString("description")));
            }
        }
        return powers;
    }

    /** Reads the global numbers. Each value is read as text and parsed into a double. */
    private Map<String, Double> settings() throws SQLException {
        // A HashMap keeps no row order, and a repeated key keeps the last value read.
        Map<String, Double> settings = new HashMap<>();
        try (PreparedStatement q = connection.prepareStatement("SELECT key, value FROM game_settings");
             ResultSet r = q.executeQuery()) {
            while (r.next()) {
                // "1.5" becomes 1.5 and "2" becomes 2.0. Double.parseDouble throws
                // NumberFormatException for text that is not a number and NullPointerException for
                // a NULL value, and either one ends the whole load.
                settings.put(r.getString("key"), Double.parseDouble(r.getString("value")));
            }
        }
        return settings;
    }

    /** Reads the drop table, ordered by the low end of each roll range. */
    private List<DropEntry> drops() throws SQLException {
        List<DropEntry> drops = new ArrayList<>();
        // Rows that share a roll_min come back in no guaranteed order, and the ranges are not
        // checked for gaps or overlaps here.
        try (PreparedStatement q = connection.prepareStatement(
                "SELECT roll_min, roll_max, kind, amount FROM drop_defs ORDER BY roll_min");
             ResultSet r = q.executeQuery()) {
            while (r.next()) {
                drops.add(new DropEntry(r.getInt("roll_min"), r.getInt("roll_max"),
                        DropKind.valueOf(r.getString("kind")), r.getInt("amount")));
            }
        }
        return drops;
    }
}
