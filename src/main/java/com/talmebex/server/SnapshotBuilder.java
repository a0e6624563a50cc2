/*
 * Turns one side's view of a running match into a Snapshot. Each troop and tower becomes an
 * EntityView, and match-wide numbers and per-side maps are added around that list. The caller
 * passes the map that positions() produced at the previous snapshot, and build compares each
 * troop's x against it to choose WALK or ATTACK. Gold, streak, cooldowns, active powers and golden
 * hour are read for `me` only, while castle hit points, upgrade levels and queue sizes are read
 * for both sides.
 */
package com.talmebex.server;

import com.talmebex.server.sim.MatchState;
import com.talmebex.server.sim.Tower;
import com.talmebex.server.sim.Troop;
import com.talmebex.shared.EntityAction;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.EntityView;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.UpgradeType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the simulation's state onto the wire-facing {@link Snapshot}. A troop's
 * {@link EntityAction} is inferred from whether it moved since the previous
 * snapshot.
 */
final class SnapshotBuilder {

    /**
     * A change in x of 0.01 or less counts as standing still; for example 10.005 then 10.0 differs
     * by 0.005, so that troop is reported as ATTACK.
     */
    private static final double MOVE_EPSILON = 0.01;

    private SnapshotBuilder() {
    }

    static Snapshot build(MatchState state, Side me, Map<Long, Double> previousX) {
        List<EntityView> entities = new ArrayList<>();

        for (Troop troop : state.troops()) {
            Double before = previousX.get(troop.id());
            // A troop with no entry in previousX, such as one spawned since the last snapshot,
            // always counts as moved and shows WALK.
            boolean moved = before == null || Math.abs(before - troop.x()) > MOVE_EPSILON;
            EntityAction action = moved ? EntityAction.WALK : EntityAction.ATTACK;
            // Only the view is rounded (12.5 becomes 13, 12.4 becomes 12); the movement test above
            // uses the unrounded doubles.
            entities.add(new EntityView(troop.id(), EntityKind.TROOP, troop.def().id().name(),
                    troop.side(), (int) Math.round(troop.x()), troop.hp(), troop.maxHp(), action));
        }
        for (Tower tower : state.towers()) {
            // Towers never move, so every tower is reported as IDLE.
            entities.add(new EntityView(tower.id(), EntityKind.BUILDING, tower.def().id().name(),
                    tower.side(), (int) Math.round(tower.x()), tower.hp(), tower.maxHp(),
                    EntityAction.IDLE));
        }

        return new Snapshot(
                state.tick(),
                state.elapsedMs(),
                state.isOvertime(),
                state.gold(me),
                state.streak(me),
                state.castle(Side.A).hp(), state.castle(Side.A).maxHp(),
                state.castle(Side.B).hp(), state.castle(Side.B).maxHp(),
                entities,
                cooldowns(state, me),
                upgrades(state, Side.A),
                upgrades(state, Side.B),
                state.queueSize(Side.A),
                state.queueSize(Side.B),
                state.activePowers(me),
                state.goldenHourLeftMs(me));
    }

    /** Remembers every troop's x so the next snapshot can infer who is walking. */
    static Map<Long, Double> positions(MatchState state) {
        // Raw x is stored by troop id, and passing this map to the next build call is what lets it
        // tell walking troops from attacking ones.
        Map<Long, Double> positions = new HashMap<>();
        for (Troop troop : state.troops()) {
            positions.put(troop.id(), troop.x());
        }
        return positions;
    }

    private static Map<PowerType, Long> cooldowns(MatchState state, Side me) {
        // Every PowerType gets an entry, including those with no time left, so the map always
        // holds one value per power.
        Map<PowerType, Long> left = new EnumMap<>(PowerType.class);
        for (PowerType type : PowerType.values()) {
            left.put(type, state.cooldownLeftMs(me, type));
        }
        return left;
    }

    private static Map<UpgradeType, Integer> upgrades(MatchState state, Side side) {
        Map<UpgradeType, Integer> levels = new EnumMap<>(UpgradeType.class);
        for (UpgradeType type : UpgradeType.values()) {
            int level = state.upgradeLevel(side, type);
            // A level of 0 or below is left out, so a side with no upgrades sends an empty map and
            // a missing key stands for level 0.
            if (level > 0) {
                levels.put(type, level);
            }
        }
        return levels;
    }
}
