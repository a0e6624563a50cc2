/*
 * Paints the top HUD strip each frame from one Frame's snapshot. It draws a wooden backing panel,
 * then the portrait, name, gate count, castle bar and upgrade tiers for each side. After that come
 * the match clock with its overtime notice and an optional banner over the battle area. Side A is
 * laid out from the strip's left edge and side B mirrored from its right, with drawLord switching
 * order on one flag. nowMs only drives pulsing effects; match time comes from the snapshot.
 */
package com.talmebex.client.render;

import com.talmebex.client.Catalog;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.UpgradeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Optional;

/**
 * All the 2D interface drawn over the game canvas: the castle-health strips,
 * the clock, and the fullscreen banners.
 */
public final class Hud {
	private static final int BAR_W = 300;
	private static final int BAR_H = 18;
	private static final int PORTRAIT = 64;
	/** How close to overtime before the clock turns into a warning. */
	private static final long OVERTIME_WARNING_MS = 30_000;

	/** A fullscreen message over the board. {@code dim} adds a scrim. */
	public record Banner(String text, boolean dim) {
	}

	/**
	 * Icons caches lookups per instance, so one Hud should be reused across frames to keep that
	 * cache.
	 */
	private final Icons icons = new Icons(Theme.art());

	public void draw(Graphics2D g, Frame frame, Side mySide, String opponent, Banner banner, long nowMs) {
		Snapshot s = frame.snapshot();
		Rectangle hud = ScreenLayout.HUD;
		Theme.panel(g, Theme.Panel.WOOD, hud.x - 12, hud.y - 14, hud.width + 24, hud.height + 20, 0.45);

		drawLord(g, Side.A, s, mySide, opponent, 14);
		// This x places B's portrait so it ends 14 px from the right edge: 300 (bar) + 10 (gap) +
		// 64 (portrait) + 14 are subtracted from the width.
		drawLord(g, Side.B, s, mySide, opponent, hud.width - 14 - PORTRAIT - 10 - BAR_W);

		drawClock(g, s, nowMs);
		if (banner != null)
			drawBanner(g, banner, nowMs);
	}

	private void drawLord(Graphics2D g, Side side, Snapshot s, Side mySide, String opponent, int x) {
		int hp = side == Side.A ? s.castleAHp() : s.castleBHp();
		int maxHp = side == Side.A ? s.castleAMax() : s.castleBMax();

		boolean leftSide = side == Side.A;
		int portraitX = leftSide ? x : x + BAR_W + 10;
		int barX = leftSide ? x + PORTRAIT + 10 : x;

		// The avatar file is chosen by side; when it is absent, a side-coloured circle is drawn
		// instead.
		Optional<BufferedImage> face = Theme.ui("Human Avatars/Avatars_0" + (leftSide ? 1 : 6) + ".png");
		if (face.isPresent()) {
			SpriteDraw.fit(g, face.get(), portraitX - 8, 0, PORTRAIT + 16);
		} else {
			g.setColor(Theme.of(side));
			g.fillOval(portraitX, 8, PORTRAIT, PORTRAIT);
		}

		String name = side == mySide ? "You" : opponent;
		String gate = "Gate " + (side == Side.A ? s.queueA() : s.queueB());
		if (leftSide) {
			Theme.text(g, name, barX, 24, Theme.font(18), Theme.TEXT);
			Theme.rightAligned(g, gate, barX + BAR_W, 24, Theme.font(13), Theme.TEXT_DIM);
		} else {
			Theme.rightAligned(g, name, barX + BAR_W, 24, Theme.font(18), Theme.TEXT);
			Theme.text(g, gate, barX, 24, Theme.font(13), Theme.TEXT_DIM);
		}

		// A max of zero or less counts as empty. Below 30% the bar switches to the danger colour
		// whatever the side.
		double health = maxHp <= 0 ? 0 : hp / (double) maxHp;
		Theme.bar(g, barX, 31, BAR_W, BAR_H, health,
				health < 0.3 ? Theme.DANGER : Theme.of(side));
		Theme.centered(g, hp + " / " + maxHp, barX + BAR_W / 2, 46, Theme.font(14), Theme.TEXT);

		drawUpgrades(g, side == Side.A ? s.upgradesA() : s.upgradesB(), barX, !leftSide);
	}

	/** Upgrade tiers as roman numerals under the castle bar. */
	private void drawUpgrades(Graphics2D g, Map<UpgradeType, Integer> levels, int barX, boolean fromRight) {
		// i counts only upgrades present in the map, so owned upgrades pack together in enum order
		// without gaps. For side B they run leftward from the bar's right end, 42 px apart.
		int i = 0;
		for (UpgradeType t : UpgradeType.values()) {
			Integer level = levels.get(t);
			if (level == null)
				continue;
			int x = fromRight ? barX + BAR_W - 40 - i * 42 : barX + i * 42;
			Optional<BufferedImage> icon = icons.of(t);
			if (icon.isPresent())
				SpriteDraw.fit(g, icon.get(), x, 55, 20);
			Theme.text(g, roman(level), x + 23, 71, Theme.font(13), Theme.GOLD);
			i++;
		}
	}

	/**
	 * Only levels 1 to 3 become numerals; 0, 4 or more show as plain digits.
	 */
	static String roman(int level) {
		return switch (level) {
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			default -> Integer.toString(level);
		};
	}

	private void drawClock(Graphics2D g, Snapshot s, long nowMs) {
		Rectangle hud = ScreenLayout.HUD;
		int cx = hud.width / 2;
		Theme.ribbon(g, s.overtime() ? Theme.Ribbon.RED : Theme.Ribbon.YELLOW, cx - 110, 2, 220, 50);
		Theme.centered(g, formatClock(s.elapsedMs()), cx, 33, Theme.font(24),
				s.overtime() ? Theme.TEXT : Theme.INK);

		long toOvertime = (long) Catalog.CONFIG.setting("overtime_start_ms") - s.elapsedMs();
		if (s.overtime()) {
			// The green channel swings between 145 and 255 with a period of about 880 ms (2π ×
			// 140), so the text flickers between orange and yellow.
			int pulse = 200 + (int) (55 * Math.sin(nowMs / 140.0));
			Theme.centered(g, "OVERTIME  gold x2", cx, 70, Theme.font(16), new Color(0xFF, pulse, 0x3F));
		} else if (toOvertime <= OVERTIME_WARNING_MS) {
			// Rounds up to whole seconds: 12,001 ms left shows 13 s, and exactly 12,000 shows 12.
			Theme.centered(g, "Overtime in " + (toOvertime + 999) / 1000 + " s", cx, 70,
					Theme.font(15), Theme.GOLD);
		}
	}

	private static void drawBanner(Graphics2D g, Banner banner, long nowMs) {
		Rectangle battle = ScreenLayout.BATTLE;
		if (banner.dim()) {
			g.setColor(Theme.SHADE);
			g.fillRect(battle.x, battle.y, battle.width, battle.height);
		}
		int cx = battle.x + battle.width / 2;
		int cy = battle.y + battle.height / 2;
		if (banner.dim()) {
			// The ribbon is at least 360 px wide, and otherwise the text width plus 70 px on each
			// side.
			int w = Math.max(360, g.getFontMetrics(Theme.font(30)).stringWidth(banner.text()) + 140);
			Theme.ribbon(g, Theme.Ribbon.BLACK, cx - w / 2, cy - 40, w, 70);
			Theme.centered(g, banner.text(), cx, cy + 4, Theme.font(30), Theme.TEXT);
		} else {
			// Banners without a scrim pulse their font size between 74 and 94.
			int size = 84 + (int) (10 * Math.sin(nowMs / 110.0));
			Theme.centered(g, banner.text(), cx, cy + 10, Theme.font(size), Theme.GOLD);
		}
	}

	/**
	 * Minutes do not wrap into hours: 3,725,000 ms is 3725 s, shown as 62:05.
	 */
	public static String formatClock(long elapsedMs) {
		long totalSeconds = elapsedMs / 1000;
		return String.format("%02d:%02d", totalSeconds / 60, totalSeconds % 60);
	}
}
