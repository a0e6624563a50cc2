package com.talmebex.server.sim;

import com.talmebex.shared.MovementType;
import com.talmebex.shared.Side;
import com.talmebex.shared.StatusEffectType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;

import java.util.EnumMap;
import java.util.Map;

/** A troop on the lane, with its status effects and attack cooldown. */
public final class Troop extends Entity {

    private final TroopDef def;
    private final boolean fromBarracks;  // spawned by a barracks rather than released from the queue
    private final Map<StatusEffectType, StatusEffect> effects = new EnumMap<>(StatusEffectType.class);
    /**
     * Starts at 0, so a new troop can attack on its first tick.
     */
    private long attackCooldownMs;
    private boolean charged;

    Troop(long id, Side side, double x, TroopDef def, int maxHp, boolean fromBarracks) {
        super(id, side, x, maxHp);
        this.def = def;
        this.fromBarracks = fromBarracks;
        // The knight starts out charged.
        this.charged = def.id() == TroopType.KNIGHT;
    }

    public TroopDef def() {
        return def;
    }

    public MovementType movement() {
        return def.movement();
    }

    public boolean fromBarracks() {
        return fromBarracks;
    }

    public boolean hasEffect(StatusEffectType type) {
        return effects.containsKey(type);
    }

    void tickAttackCooldown(long dt) {
        attackCooldownMs -= dt;
    }

    boolean readyToAttack() {
        return attackCooldownMs <= 0;
    }

    void startAttackCooldown() {
        attackCooldownMs = def.attackMs();
    }

    /** Uses up the charge: returns true once for a charged troop, false afterwards. */
    boolean takeCharge() {
        boolean wasCharged = charged;
        charged = false;
        return wasCharged;
    }

    void applyEffect(StatusEffectType type, Side source, long durationMs) {
        // Reapplying a type replaces it: the new duration and source take over, and pulse progress
        // restarts at 0.
        effects.put(type, new StatusEffect(source, durationMs));
    }

    /**
     * The live map is returned; callers can change it.
     */
    Map<StatusEffectType, StatusEffect> effects() {
        return effects;
    }
}
