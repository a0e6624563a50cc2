/*
 * Runs the combat phases of a tick, with dt in milliseconds counting down cooldowns. towersAct
 * makes each living tower either spawn militia as a barracks or shoot one troop. troopsAct
 * advances each troop's status effects, then attacks its target or walks forward. Tower and troop
 * attacks deal damage through hit, which passes a kill to Economy.onKill for the source side.
 */
package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.MovementType;
import com.talmebex.shared.Side;
import com.talmebex.shared.StatusEffectType;
import com.talmebex.shared.TowerEffect;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;

import java.util.Iterator;
import java.util.Map;

/** The tower and troop combat phases of the tick. */
final class Combat {

    /** Status effects pulse once per second: poison damages per whole second. */
    private static final long PULSE_MS = 1000L;
    /** At or above this range a troop shoots instead of swinging. */
    private static final int RANGED_FROM = 100;

    private Combat() {
    }

    static void towersAct(MatchState state, long dt) {
        for (Tower tower : state.towers()) {
            if (tower.isDead()) {
                continue;
            }
            // Cooldowns tick before the readiness checks, so one that runs out within this dt lets
            // the tower act this tick.
            tower.tickCooldowns(dt);
            if (tower.isBarracks()) {
                barracksSpawn(state, tower);
            } else if (tower.canAttack() && tower.readyToFire()) {
                fire(state, tower);
            }
        }
    }

    static void troopsAct(MatchState state, long dt) {
        for (Troop troop : state.troops()) {
            if (troop.isDead()) {
                continue;
            }
            // Poison can kill here, hence the second dead check before attacking or moving.
            tickEffects(state, troop, dt);
            if (troop.isDead()) {
                continue;
            }
            troop.tickAttackCooldown(dt);
            Entity target = Targeting.troopTarget(state, troop);
            // A troop with a target holds position while its attack cools down; it walks only when
            // nothing is targeted.
            if (target != null) {
                if (troop.readyToAttack()) {
                    attack(state, troop, target);
                }
            } else if (!siegeBlocked(state, troop)) {
                walk(state, troop, dt);
            }
        }
    }

    /** Applies damage from a source side and rewards the kill. */
    static void hit(MatchState state, Entity target, int damage,
            Side source) {
        // Dead targets and non-positive damage are ignored, so a dead target is never credited
        // again through this method.
        if (target.isDead() || damage <= 0) {
            return;
        }
        if (target.damage(damage)) {
            Economy.onKill(state, target, source);
        }
    }

    private static void fire(MatchState state, Tower tower) {
        Troop target = Targeting.towerTarget(state, tower);
        // Without a target the fire cooldown is not restarted, so the tower tries again next tick.
        if (target == null) {
            return;
        }
        int damage = tower.def().damage();
        // Ballista bolts deal double damage against armored or siege targets.
        if (tower.def().id() == TowerType.BALLISTA
                && (target.def().armored()
                        || target.movement() == MovementType.SIEGE)) {
            // Doubled before splash, so splashed troops take the doubled value too.
            damage *= 2;
        }
        state.show("SHOT", tower.x(), target.x(), tower.def().id(),
                target.movement() == MovementType.AIR ? 1 : 0);
        hit(state, target, damage, tower.side());
        // Splash hits living enemy ground troops within splashUnits on x of the primary target,
        // each for full damage.
        if (tower.def().splashUnits() > 0) {
            splash(state, target, damage, tower.side(),
                    tower.def().splashUnits());
        }
        // Slow or poison is attached only when the primary target survived.
        if (!target.isDead()) {
            applyTowerEffect(state, tower.def().effect(), target,
                    tower.side());
        }
        tower.startFireCooldown();
    }

    private static void splash(MatchState state, Troop center, int damage,
            Side source, double radius) {
        for (Troop other : state.troops()) {
            if (other != center && other.side() != source
                    && !other.isDead()
                    && other.movement() != MovementType.AIR
                    && Math.abs(other.x() - center.x()) <= radius) {
                hit(state, other, damage, source);
            }
        }
    }

    private static void applyTowerEffect(MatchState state,
            TowerEffect effect, Troop target, Side source) {
        switch (effect) {
            case SLOW -> target.applyEffect(StatusEffectType.SLOW, source,
                    (long) state.config().setting("slow_duration_ms"));
            case POISON -> target.applyEffect(StatusEffectType.POISON, source,
                    (long) state.config().setting("poison_duration_ms"));
            default -> {
            }
        }
    }

    private static void barracksSpawn(MatchState state, Tower barracks) {
        if (!barracks.readyToSpawn()) {
            return;
        }
        // The cooldown restarts before the cap checks, so a capped or blocked barracks waits a
        // full cooldown before trying again.
        barracks.startSpawnCooldown();
        Side side = barracks.side();
        int maxAlive = (int) state.config().setting("barracks_max_alive");
        if (state.aliveFromBarracks(side) >= maxAlive) {
            return;
        }
        if (state.canSpawnTroop(side)) {
            state.placeTroop(side, TroopType.MILITIA,
                    Arena.spawnX(side), true);
        }
    }

    private static void attack(MatchState state, Troop troop,
            Entity target) {
        TroopDef def = troop.def();
        // Damage factor applied and rounded: 10 at 1.25 gives 12.5, rounded to 13; a pending
        // charge then makes it 26.
        int damage = (int) Math.round(def.damage()
                * Modifiers.damageFactor(state, troop.side()));
        if (troop.takeCharge()) {
            damage *= 2;
        }
        if (def.rangeUnits() >= RANGED_FROM) {
            state.show("SHOT", troop.x(), target.x(), def.id(), 0);
        }
        hit(state, target, damage, troop.side());
        if (def.explodesOnce()) {
            state.show("EXPLODE", target.x());
            // The exploding troop takes maximal damage directly rather than through hit, so its
            // death earns no kill reward.
            troop.damage(Integer.MAX_VALUE);
        } else {
            troop.startAttackCooldown();
        }
    }

    private static boolean siegeBlocked(MatchState state, Troop troop) {
        // Siege troops stop advancing while an enemy troop is in range.
        return troop.movement() == MovementType.SIEGE
                && Targeting.enemyTroopInRange(state, troop);
    }

    private static void walk(MatchState state, Troop troop, long dt) {
        // Speed is per second, scaled by dt: speed 50 at factor 1.0 over 100 ms moves 5 units in
        // the side's direction.
        double step = troop.def().speed()
                * Modifiers.speedFactor(state, troop) * dt / 1000.0;
        troop.moveTo(troop.x() + Arena.direction(troop.side()) * step);
    }

    private static void tickEffects(MatchState state, Troop troop,
            long dt) {
        int poisonPerSecond =
                (int) state.config().setting("poison_damage_per_second");
        for (Iterator<Map.Entry<StatusEffectType, StatusEffect>> it =
                troop.effects().entrySet().iterator(); it.hasNext();) {
            Map.Entry<StatusEffectType, StatusEffect> entry = it.next();
            StatusEffect effect = entry.getValue();
            // Poison damage is pulses times the per-second rate, e.g. 2 pulses at 3 deal 6,
            // credited to the side that applied it.
            int pulses = effect.advance(dt, PULSE_MS);
            if (entry.getKey() == StatusEffectType.POISON && pulses > 0
                    && troop.damage(pulses * poisonPerSecond)) {
                Economy.onKill(state, troop, effect.source());
            }
            if (effect.expired()) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // map is being iterated.
                it.remove();
            }
            if (troop.isDead()) {
                // Once the troop dies, its remaining effects are not processed.
                return;
            }
        }
    }
}
