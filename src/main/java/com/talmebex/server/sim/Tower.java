/*
 * Models a building placed at the lane position of its slot, with separate fire and spawn
 * countdowns that other code ticks, tests and restarts. The definition decides whether it is a
 * wall, whether it can attack and whether it acts as a barracks.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.Side;
import com.talmebex.shared.TowerDef;
import com.talmebex.shared.TowerEffect;

/** A building standing in a lane slot, with fire and spawn cooldowns. */
public final class Tower extends Entity {

    private final TowerDef def;
    private final int slot;
    private long fireCooldownMs;
    private long spawnCooldownMs;

    Tower(long id, Side side, int slot, TowerDef def, int maxHp) {
        super(id, side, Arena.slotX(side, slot), maxHp);
        this.def = def;
        this.slot = slot;
        // The spawn countdown starts full, so a barracks waits one whole interval before its first
        // troop, while the fire cooldown starts at zero and the tower can shoot on its first tick.
        this.spawnCooldownMs = def.spawnEveryMs();
    }

    public TowerDef def() {
        return def;
    }

    public int slot() {
        return slot;
    }

    /** A wall is a building with the BLOCK effect. */
    public boolean isWall() {
        return def.effect() == TowerEffect.BLOCK;
    }

    public boolean canAttack() {
        return def.canAttack();
    }

    public boolean isBarracks() {
        // Any positive spawn interval makes it a barracks; zero or less means it counts as none.
        return def.spawnEveryMs() > 0;
    }

    void tickCooldowns(long dt) {
        fireCooldownMs -= dt;
        spawnCooldownMs -= dt;
    }

    boolean readyToFire() {
        return fireCooldownMs <= 0;
    }

    void startFireCooldown() {
        fireCooldownMs = def.fireMs();
    }

    boolean readyToSpawn() {
        return spawnCooldownMs <= 0;
    }

    void startSpawnCooldown() {
        spawnCooldownMs = def.spawnEveryMs();
    }
}
