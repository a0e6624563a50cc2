/*
 * Tracks pickups announced by id, with their world position and lifetime, and paints each at its
 * camera-projected x on a fixed row below the lane. spawn adds one and plays a sound, and gone
 * removes it by id. claimAt sweeps out expired icons and then hit-tests a click. draw only skips
 * expired icons without removing them, so the list shrinks only through gone and claimAt.
 */
package com.talmebex.client.render;

import com.talmebex.client.audio.Sound;
import com.talmebex.shared.DropKind;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * Item pickups lying on the lane, each with a countdown ring until it
 * expires.
 */
public final class ItemIcons {
	private static final int SIZE = 48;
	private static final int Y = ScreenLayout.LANE_Y + 40;

	private record Icon(long id, DropKind kind, double worldX, long spawnedAtMs, long expiresAtMs) {
	}

	private final Camera camera;
	private final Icons art = new Icons(Theme.art());
	private final List<Icon> icons = new ArrayList<>();

	public ItemIcons(Camera camera) {
		this.camera = camera;
	}

	public void spawn(long id, DropKind kind, double worldX, long expiresInMs, long nowMs) {
		icons.add(new Icon(id, kind, worldX, nowMs, nowMs + expiresInMs));
		Sound.play("item_spawn");
	}

	public void gone(long itemId) {
		icons.removeIf(it -> it.id() == itemId);
	}

	/** The kind of a showing icon, or null if there is none with that id. */
	public DropKind kindOf(long itemId) {
		for (Icon it : icons)
			if (it.id() == itemId)
				return it.kind();
		return null;
	}

	public void draw(Graphics2D g, long nowMs) {
		for (Icon it : icons) {
			if (nowMs >= it.expiresAtMs())
				continue;
			Rectangle r = bounds(it);
			int cx = r.x + r.width / 2;
			int cy = r.y + r.height / 2;

			// This is the fraction of life left, 1 at spawn and 0 at expiry. Spawned at 0 with a
			// 9,000 ms life, at 6,000 ms it is 1/3, already under the 0.34 alarm threshold.
			double left = (it.expiresAtMs() - nowMs) / (double) (it.expiresAtMs() - it.spawnedAtMs());
			Color tint = colorOf(it.kind());

			double beat = Math.sin(nowMs / (left < 0.34 ? 70.0 : 190.0)); // frantic near the end
			int glow = SIZE / 2 + 6 + (int) (6 * beat);
			g.setColor(new Color(tint.getRed(), tint.getGreen(), tint.getBlue(), 70));
			g.fillOval(cx - glow, cy - glow, 2 * glow, 2 * glow);

			g.setStroke(new BasicStroke(4f));
			g.setColor(Theme.INK);
			g.drawOval(cx - SIZE / 2 - 3, cy - SIZE / 2 - 3, SIZE + 6, SIZE + 6);
			g.setColor(left < 0.34 ? Theme.DANGER : tint);
			// The arc starts at 12 o'clock (90°) and sweeps counter-clockwise through 360 × left
			// degrees, so the ring empties as time runs out.
			g.drawArc(cx - SIZE / 2 - 3, cy - SIZE / 2 - 3, SIZE + 6, SIZE + 6, 90, (int) (360 * left));
			g.setStroke(new BasicStroke(1f));

			// Adding the id shifts each icon's bob phase, so neighbours don't move in step.
			int bob = (int) (3 * Math.sin(nowMs / 230.0 + it.id()));
			Optional<BufferedImage> image = art.of(it.kind());
			if (image.isPresent()) {
				SpriteDraw.fit(g, image.get(), cx - SIZE / 2 + 5, cy - SIZE / 2 + 5 + bob, SIZE - 10);
			} else {
				g.setColor(tint);
				g.fillRoundRect(cx - SIZE / 2 + 10, cy - SIZE / 2 + 10 + bob, SIZE - 20, SIZE - 20, 8, 8);
			}

			Theme.centered(g, nameOf(it.kind()), cx, r.y + r.height + 20, Theme.font(13), Theme.TEXT);
		}
	}

	/** The pickup under the pointer, or -1. Expired icons are swept first. */
	public long claimAt(int x, int y, long nowMs) {
		// An explicit iterator lets expired entries be removed during the loop.
		Iterator<Icon> it = icons.iterator();
		while (it.hasNext())
			if (nowMs >= it.next().expiresAtMs())
				it.remove();
		// Hit boxes extend 6 px past the icon on every side. When boxes overlap, the earliest
		// spawned icon wins because the list keeps spawn order.
		for (Icon c : icons) {
			if (bounds(c).contains(x, y))
				return c.id();
		}
		return -1;
	}

	private Rectangle bounds(Icon it) {
		int cx = (int) Math.round(camera.screenX(it.worldX()));
		return new Rectangle(cx - SIZE / 2 - 6, Y - 6, SIZE + 12, SIZE + 12);
	}

	private static Color colorOf(DropKind kind) {
		return switch (kind) {
			case RELIC -> new Color(0xC47CE8);
			case CRATE -> new Color(0xF08A3C);
			default -> Theme.GOLD;
		};
	}

	private static String nameOf(DropKind kind) {
		return switch (kind) {
			case RELIC -> "Relic";
			case CRATE -> "Crate";
			default -> "Chest";
		};
	}
}
