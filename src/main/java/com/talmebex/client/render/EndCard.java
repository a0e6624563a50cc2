/*
 * Draws the result card over the battle area: a shade covers the area, then a paper panel with a
 * ribbon slides down from above and settles near the middle. The first line is a large title and
 * the rest are smaller centred rows, so lines must hold at least one entry.
 */
package com.talmebex.client.render;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

/** The result card that drops into the middle of the battle area. */
public final class EndCard {
	private static final int W = 470;
	private static final long DROP_MS = 450;

	private EndCard() {
	}

	public static void draw(Graphics2D g, List<String> lines, Theme.Ribbon ribbon, long shownForMs) {
		Rectangle battle = ScreenLayout.BATTLE;
		g.setColor(Theme.SHADE);
		g.fillRect(battle.x, battle.y, battle.width, battle.height);

		int h = 110 + 26 * (lines.size() - 1);
		int cx = battle.x + battle.width / 2;
		double t = Math.min(1.0, shownForMs / (double) DROP_MS);
		// This is a cubic ease-out, so most of the drop happens early: at t = 0.5, settle = 0.875.
		// From 450 ms on, y = battle.y + battle.height/2 - h/2 - 6, which centres the card 6 px
		// high.
		double settle = 1 - (1 - t) * (1 - t) * (1 - t);
		int y = (int) (battle.y - h + (battle.height / 2 + h / 2 - 6) * settle);

		Theme.panel(g, Theme.Panel.PAPER, cx - W / 2, y, W, h, 0.6);
		Theme.ribbon(g, ribbon, cx - W / 2 - 30, y - 22, W + 60, 76);

		Theme.centered(g, lines.get(0), cx, y + 28, Theme.font(34), Theme.TEXT);
		for (int i = 1; i < lines.size(); i++) {
			g.setFont(Theme.font(17));
			g.setColor(Theme.INK);
			String line = lines.get(i);
			g.drawString(line, cx - g.getFontMetrics().stringWidth(line) / 2, y + 40 + 26 * i + 22);
		}
	}
}
