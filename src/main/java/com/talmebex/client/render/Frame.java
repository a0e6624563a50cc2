package com.talmebex.client.render;

import com.talmebex.shared.EntityView;
import com.talmebex.shared.Snapshot;

import java.util.Map;

/**
 * Everything a paint pass needs for one tick: the latest server Snapshot plus
 * the interpolated troop positions.
 */
public record Frame(Snapshot snapshot, Map<Long, Double> troopX) {
	/** Smoothed x if this troop is being interpolated, otherwise the raw one. */
	public double x(EntityView v) {
		// Troops missing from troopX fall back to the snapshot x, widened to double.
		return troopX.getOrDefault(v.id(), (double) v.x());
	}
}
