package com.talmebex.client.render;

import com.talmebex.client.net.ServerConnection;
import com.talmebex.shared.EntityView;

import java.util.HashMap;
import java.util.Map;

/**
 * Buffers the last two snapshots and blends between them at render time, so the
 * server's tick rate does not show up as jerky motion.
 */
public final class SnapshotInterpolator {

    private final double tickNanos;
    private ServerConnection.Received previous;
    private ServerConnection.Received current;

    public SnapshotInterpolator(long tickMs) {
        // Kept in nanoseconds to match the arrival times it is compared with.
        this.tickNanos = tickMs * 1_000_000.0;
    }

    public void accept(ServerConnection.Received received) {
        // Only two snapshots are held; the oldest is dropped.
        previous = current;
        current = received;
    }

    /**
     * The frame to draw now. Positions are blended between the previous and
     * current snapshot; everything else comes from the current one. The blend
     * is clamped, so it never runs past the newest state.
     */
    public Frame frameAt(long nowNanos) {
        if (current == null) {
            // Before the first snapshot there is nothing to draw, and callers get null.
            return null;
        }
        Map<Long, Double> troopX = new HashMap<>();
        // This is the time since the current snapshot arrived, over one tick. With a 50 ms tick,
        // 25 ms after arrival gives 0.5. With only one snapshot, positions are used as they are.
        double alpha = previous == null
                ? 1.0
                : clamp((nowNanos - current.arrivedNanos()) / tickNanos);

        Map<Long, EntityView> before = previous == null ? Map.of() : byId(previous);
        for (EntityView entity : current.snapshot().entities()) {
            EntityView old = before.get(entity.id());
            // An entity missing from the previous snapshot is drawn at its own x without blending;
            // entities absent from the current one are not drawn.
            double from = old == null ? entity.x() : old.x();
            troopX.put(entity.id(), from + (entity.x() - from) * alpha);
        }
        return new Frame(current.snapshot(), troopX);
    }

    private static Map<Long, EntityView> byId(ServerConnection.Received received) {
        Map<Long, EntityView> byId = new HashMap<>();
        for (EntityView entity : received.snapshot().entities()) {
            byId.put(entity.id(), entity);
        }
        return byId;
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
