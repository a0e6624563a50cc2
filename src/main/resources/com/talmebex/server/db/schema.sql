-- The game's tables. Every statement creates only what is missing, so it runs on every start.

CREATE TABLE IF NOT EXISTS users (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    username      TEXT    NOT NULL UNIQUE,
    password_hash TEXT    NOT NULL,
    salt          TEXT    NOT NULL,
    rating        INTEGER NOT NULL,
    version       INTEGER NOT NULL DEFAULT 0,
    is_bot        INTEGER NOT NULL DEFAULT 0,
    wins          INTEGER NOT NULL DEFAULT 0,
    losses        INTEGER NOT NULL DEFAULT 0,
    best_streak   INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS matches (
    id          INTEGER PRIMARY KEY AUTOINCREMENT,
    player_a    INTEGER NOT NULL REFERENCES users (id),
    player_b    INTEGER NOT NULL REFERENCES users (id),
    winner      INTEGER REFERENCES users (id),
    end_reason  TEXT    NOT NULL,
    seed        INTEGER NOT NULL,
    duration_ms INTEGER NOT NULL,
    started_at  TEXT    NOT NULL,
    ended_at    TEXT    NOT NULL
);

CREATE INDEX IF NOT EXISTS matches_player_a ON matches (player_a);
CREATE INDEX IF NOT EXISTS matches_player_b ON matches (player_b);

CREATE TABLE IF NOT EXISTS match_events (
    match_id   INTEGER NOT NULL REFERENCES matches (id),
    tick       INTEGER NOT NULL,
    user_id    INTEGER NOT NULL REFERENCES users (id),
    event_type TEXT    NOT NULL,
    detail     TEXT
);

CREATE INDEX IF NOT EXISTS match_events_user ON match_events (user_id, event_type);

CREATE TABLE IF NOT EXISTS friendships (
    user_low     INTEGER NOT NULL REFERENCES users (id),
    user_high    INTEGER NOT NULL REFERENCES users (id),
    requested_by INTEGER NOT NULL REFERENCES users (id),
    status       TEXT    NOT NULL CHECK (status IN ('PENDING', 'ACCEPTED')),
    PRIMARY KEY (user_low, user_high)
);

CREATE TABLE IF NOT EXISTS troop_defs (
    id            TEXT    PRIMARY KEY,
    name          TEXT    NOT NULL,
    cost          INTEGER NOT NULL,
    hp            INTEGER NOT NULL,
    damage        INTEGER NOT NULL,
    range_units   INTEGER NOT NULL,
    speed         INTEGER NOT NULL,
    attack_ms     INTEGER NOT NULL,
    spawn_gap_ms  INTEGER NOT NULL,
    armored       INTEGER NOT NULL,
    movement      TEXT    NOT NULL,
    explodes_once INTEGER NOT NULL,
    description   TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS tower_defs (
    id             TEXT    PRIMARY KEY,
    name           TEXT    NOT NULL,
    cost           INTEGER NOT NULL,
    hp             INTEGER NOT NULL,
    damage         INTEGER NOT NULL,
    range_units    INTEGER NOT NULL,
    fire_ms        INTEGER NOT NULL,
    splash_units   INTEGER NOT NULL,
    targets        TEXT    NOT NULL,
    effect         TEXT    NOT NULL,
    spawn_every_ms INTEGER NOT NULL,
    description    TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS upgrade_defs (
    id              TEXT    PRIMARY KEY,
    name            TEXT    NOT NULL,
    max_level       INTEGER NOT NULL,
    cost_l1         INTEGER,
    cost_l2         INTEGER,
    cost_l3         INTEGER,
    value_per_level REAL    NOT NULL,
    description     TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS power_defs (
    id             TEXT    PRIMARY KEY,
    name           TEXT    NOT NULL,
    cost           INTEGER NOT NULL,
    cooldown_ms    INTEGER NOT NULL,
    duration_ms    INTEGER NOT NULL,
    once_per_match INTEGER NOT NULL,
    value          REAL    NOT NULL,
    description    TEXT    NOT NULL
);

CREATE TABLE IF NOT EXISTS game_settings (
    key   TEXT PRIMARY KEY,
    value TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS drop_defs (
    roll_min INTEGER PRIMARY KEY,
    roll_max INTEGER NOT NULL,
    kind     TEXT    NOT NULL,
    amount   INTEGER NOT NULL
);
