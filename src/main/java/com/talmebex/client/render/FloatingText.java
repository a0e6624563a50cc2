/*
 * Keeps a list of short-lived text popups and paints them each frame. add records a popup with its
 * start time; draw removes any popup older than 1.3 s, then fades, lifts and briefly shrinks each
 * remaining one. Both calls must use the same clock for nowMs.
 */
package com.talmebex.client.render;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Short text popups that rise off the board and fade out. This class only
 * keeps the transient display state.
 */
public final class FloatingText {
	private static final long LIFE_MS = 1300;
	private static final int RISE = 46;

	private record Item(String text, double x, double y, Color color, int size, long startMs) {
	}

	private final List<Item> items = new ArrayList<>();

	public void add(String text, double x, double y, Color color, int size, long nowMs) {
		items.add(new Item(text, x, y, color, size, nowMs));
	}

	public int count() {
		return items.size();
	}

	public void draw(Graphics2D g, long nowMs) {
		items.removeIf(it -> nowMs - it.startMs() > LIFE_MS);
		Composite before = g.getComposite();
		for (Item it : items) {
			double t = (nowMs - it.startMs()) / (double) LIFE_MS;
			// Alpha stays at 1 until (1 - t) * 2.5 drops below 1 at t = 0.6, then falls to 0 at t
			// = 1.
			float alpha = (float) Math.max(0, Math.min(1, (1 - t) * 2.5));
			double rise = RISE * (1 - (1 - t) * (1 - t));
			// For the first 12% of life the text starts 1.35x larger and shrinks; at t = 0.1 the
			// scale is 1.06.
			int size = t < 0.12 ? (int) (it.size() * (1.35 - t * 2.9)) : it.size();

			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			Theme.centered(g, it.text(), (int) it.x(), (int) (it.y() - rise), Theme.font(size), it.color());
		}
		// Restoring the composite keeps later drawing from inheriting the last popup's fade.
		g.setComposite(before);
	}
}
