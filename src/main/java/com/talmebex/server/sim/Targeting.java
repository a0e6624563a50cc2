package com.talmebex.server.sim;

import com.talmebex.shared.Arena;
import com.talmebex.shared.MovementType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TargetKind;
import com.talmebex.shared.TroopDef;

/** Target selection for troops and towers: ranges, the air/ground split and walls — in one place. */
final class Targeting {

    private Targeting() {
    }

    /** What the troop attacks up close: a troop, a building on the way, or the castle itself. */
    static Entity troopTarget(MatchState s, Troop troop) {
        Side enemy = troop.side().opponent();
        double range = Modifiers.troopRange(s, troop.side(), troop.def());

        // Priority is a troop, then a building, then the castle; null means nothing is in range.
        if (canHitTroops(troop.def())) {
            Troop unit = nearestEnemyTroop(s, troop, range);
            if (unit != null) return unit;
        }
        Tower building = nearestEnemyBuilding(s, troop, range);
        if (building != null) return building;

        Castle castle = s.castle(enemy);
        return inRange(troop.x(), castle.x(), range) ? castle : null;
    }

    /** Whether any enemy troop is within this troop's range. */
    static boolean enemyTroopInRange(MatchState s, Troop troop) {
        return nearestEnemyTroop(s, troop, Modifiers.troopRange(s, troop.side(), troop.def())) != null;
    }

    /** The tower's target: the hittable enemy in range that is closest to the tower's own castle. */
    static Troop towerTarget(MatchState s, Tower tower) {
        double range = Modifiers.towerRange(s, tower.side(), tower.def());
        double ownEdge = Arena.castleEdge(tower.side());
        Troop best = null;
        // Lower closeness means the troop got deeper toward this tower's castle edge.
        double bestCloseness = Double.MAX_VALUE;

        for (Troop troop : s.troops()) {
            if (troop.side() == tower.side() || troop.isDead()) continue;
            if (!canBeHit(tower.def().targets(), troop.movement())) continue;
            if (!inRange(tower.x(), troop.x(), range)) continue;

            double closeness = Math.abs(troop.x() - ownEdge);   // the one that got deepest
            // Strict < keeps the first troop in list order on a tie.
            if (closeness < bestCloseness) {
                bestCloseness = closeness;
                best = troop;
            }
        }
        return best;
    }

    /** Siege troops and one-shot exploders don't attack troops — they go for a building or the castle. */
    private static boolean canHitTroops(TroopDef def) {
        return def.movement() != MovementType.SIEGE && !def.explodesOnce();
    }

    private static Troop nearestEnemyTroop(MatchState s, Troop from, double range) {
        Troop best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Troop other : s.troops()) {
            // This filter doesn't check air or ground, so troops that hit troops can hit flyers
            // too.
            if (other.side() == from.side() || other.isDead()) continue;
            double distance = Math.abs(other.x() - from.x());
            if (distance <= range && distance < bestDistance) {
                bestDistance = distance;
                best = other;
            }
        }
        return best;
    }

    private static Tower nearestEnemyBuilding(MatchState s, Troop from, double range) {
        Tower best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Tower building : s.towers()) {
            if (building.side() == from.side() || building.isDead()) continue;
            // Air troops still attack non-wall buildings.
            if (from.movement() == MovementType.AIR && building.isWall()) continue;   // air troops ignore walls
            double distance = Math.abs(building.x() - from.x());
            if (distance <= range && distance < bestDistance) {
                bestDistance = distance;
                best = building;
            }
        }
        return best;
    }

    private static boolean canBeHit(TargetKind targets, MovementType movement) {
        // With no default, adding a TargetKind constant won't compile until it is handled here.
        return switch (targets) {
            case BOTH -> true;
            case GROUND -> movement != MovementType.AIR;
            case AIR -> movement == MovementType.AIR;
            case NONE -> false;
        };
    }

    /**
     * The boundary is inclusive: a distance equal to the range counts.
     */
    static boolean inRange(double fromX, double toX, double range) {
        return Math.abs(fromX - toX) <= range;
    }
}
