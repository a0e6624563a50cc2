package com.talmebex.client;

import com.talmebex.server.db.SeedConfig;
import com.talmebex.shared.GameConfig;

/** Client-side access to game content, from the same seed config as the server. */
public final class Catalog {

    /** Units, abilities, skins and the rest of the game content. */
    public static final GameConfig CONFIG = SeedConfig.get();

    /**
     * Holds only the static CONFIG and is never instantiated.
     */
    private Catalog() {}
}
