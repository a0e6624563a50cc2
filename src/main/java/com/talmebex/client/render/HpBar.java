/*
 * Draws a small health bar centred on centerX. The filled fraction is clamped to 0..1, and a maxHp
 * of zero or less shows an empty bar. The fill is danger below 30%, gold below 60% and good
 * otherwise.
 */
package com.talmebex.client.render;

import java.awt.Color;
import java.awt.Graphics2D;

/** The little health bar that floats over troops and buildings. */
final class HpBar {
	private static final int HEIGHT = 5;

	private HpBar() {
	}

	static void draw(Graphics2D g, double centerX, int y, int width, int hp, int maxHp) {
		int left = (int) Math.round(centerX - width / 2.0);
		double fraction = maxHp <= 0 ? 0 : Math.max(0, Math.min(1, hp / (double) maxHp));
		Color fill;
		if (fraction < 0.3)
			fill = Theme.DANGER;
		else if (fraction < 0.6)
			fill = Theme.GOLD;
		else
			fill = Theme.GOOD;
		Theme.bar(g, left, y, width, HEIGHT, fraction, fill);
	}
}
