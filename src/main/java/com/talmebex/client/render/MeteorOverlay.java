/*
 * Animates one meteor falling onto a side's castle, with a growing shadow, a glowing trail and a
 * countdown ribbon. start stores the target, fall time and start clock and sets the falling flag.
 * draw paints nothing until then and stops as soon as impact clears the flag, whatever time has
 * passed. Calling start again restarts the fall.
 */
package com.talmebex.client.render;

import com.talmebex.shared.Arena;
import com.talmebex.shared.Side;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * In-flight meteor: {@link #start} begins the fall and {@link #impact} ends it.
 */
public final class MeteorOverlay {
	private static final double ROCK_R = 20;
	private static final int TRAIL = 14;
	private static final Color ROCK = new Color(0x4B2F2A);
	private static final Color GLOW = new Color(0xFF8A2A);
	private static final Color CORE = new Color(0xFFE08A);
	private static final Color SHADOW = new Color(0, 0, 0, 110);

	private Side target;
	private long startMs;
	private long fallMs;
	private boolean falling;

	public void start(Side target, long fallMs, long nowMs) {
		this.target = target;
		// The floor of 1 ms keeps the progress division in draw from dividing by zero.
		this.fallMs = Math.max(1, fallMs);
		this.startMs = nowMs;
		this.falling = true;
	}

	public void impact() {
		falling = false;
	}

	public boolean isFalling() {
		return falling;
	}

	/** Where it lands. */
	public double targetX(Camera camera) {
		return BuildingPainter.castleCenterX(camera, target);
	}

	public void draw(Graphics2D g, Camera camera, long nowMs) {
		if (!falling)
			return;
		// If impact has not arrived when the fall time is up, t holds at 1 and the rock waits on
		// the landing spot.
		double t = Math.min(1.0, Math.max(0.0, (nowMs - startMs) / (double) fallMs));
		Rectangle battle = ScreenLayout.BATTLE;
		double castleX = targetX(camera);

		double shadow = 24 + 70 * t; // the warning grows under the rock
		g.setColor(SHADOW);
		g.fillOval((int) (castleX - shadow), ScreenLayout.LANE_Y - 4, (int) (2 * shadow), 20);

		// The rock starts high, off to one side, and accelerates in.
		double eased = t * t;
		// The start point is 420 px from the castle, on whichever side Arena.direction gives for
		// the target.
		double startX = castleX + Arena.direction(target) * 420;
		// The trail is painted from the farthest point (i = 14) to the head (i = 0), so the rock
		// lands on top. Each step sits 0.012 of the path further back. Radius and alpha grow
		// toward the head: i = 14 is 10 px at alpha 32, and i = 0 is 30 px at alpha 200.
		for (int i = TRAIL; i >= 0; i--) {
			double back = Math.max(0, eased - i * 0.012); // later = further back up the arc
			double x = startX + (castleX - startX) * back;
			double y = battle.y - 30 + (ScreenLayout.LANE_Y - 50 - battle.y + 30) * back;
			double r = ROCK_R * (1.5 - i / (double) TRAIL);
			g.setColor(new Color(GLOW.getRed(), GLOW.getGreen(), GLOW.getBlue(), 200 - i * 12));
			g.fillOval((int) (x - r), (int) (y - r), (int) (2 * r), (int) (2 * r));
			if (i == 0) {
				g.setColor(CORE);
				g.fillOval((int) (x - ROCK_R - 2), (int) (y - ROCK_R - 2), (int) (2 * ROCK_R + 4), (int) (2 * ROCK_R + 4));
				g.setColor(ROCK);
				g.fillOval((int) (x - ROCK_R + 4), (int) (y - ROCK_R + 4), (int) (2 * ROCK_R - 8), (int) (2 * ROCK_R - 8));
			}
		}

		// Rounds up to whole seconds and holds at 0 once the fall time has passed.
		long secondsLeft = Math.max(0, (fallMs - (nowMs - startMs) + 999) / 1000);
		int cx = battle.x + battle.width / 2;
		int wobble = (int) (3 * Math.sin(nowMs / 60.0));
		Theme.ribbon(g, Theme.Ribbon.RED, cx - 190 + wobble, battle.y + 6, 380, 56);
		Theme.centered(g, "METEOR  " + secondsLeft, cx + wobble, battle.y + 42, Theme.font(26), Theme.TEXT);
	}
}
