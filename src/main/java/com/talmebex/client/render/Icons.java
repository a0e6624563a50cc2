/*
 * Resolves catalogue enum values to one image each from the given Sprites, crops off transparent
 * borders and memoises the result by key. of dispatches on the enum's type to a per-type lookup in
 * find, always using side A artwork. coin shares the same cache under a fixed key. Misses are
 * stored as empty too, so absent art is searched for only once per instance.
 */
package com.talmebex.client.render;

import com.talmebex.shared.DropKind;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Icon art for catalogue entries, loaded out of the sprite sheets, trimmed
 * and cached.
 */
public final class Icons {
	private static final String UI_ICON = "UI Elements/UI Elements/Icons/Icon_";
	private static final String TOOL = "Terrain/Resources/Tools/Tool_01.png";

	private final Sprites sprites;
	private final Map<String, Optional<BufferedImage>> cache = new HashMap<>();

	public Icons(Sprites sprites) {
		this.sprites = sprites;
	}

	/** The icon for any catalogue entry, or empty when there is no art for it. */
	public Optional<BufferedImage> of(Enum<?> item) {
		// The key joins the enum's simple name and the constant name, so equal constant names in
		// different enums stay apart. getDeclaringClass files constants that have their own bodies
		// under their enum.
		return cache.computeIfAbsent(item.getDeclaringClass().getSimpleName() + item.name(),
				k -> find(item).map(Icons::trim));
	}

	public Optional<BufferedImage> coin() {
		return cache.computeIfAbsent("coin", k -> sprites.image(UI_ICON + "03.png").map(Icons::trim));
	}

	private Optional<BufferedImage> find(Enum<?> item) {
		if (item instanceof TroopType t) {
			ArtMap.UnitArt a = ArtMap.unit(t);
			// The first frame of the unit's side A strip serves as the icon.
			return sprites.strip(ArtMap.unitPath(Side.A, a, true)).map(s -> s.frame(0));
		}
		if (item instanceof TowerType t) {
			return t == TowerType.WALL
					? sprites.image(ArtMap.rock(4))
					: sprites.image(ArtMap.buildingPath(Side.A, ArtMap.building(t).file()));
		}
		if (item instanceof UpgradeType t) {
			return switch (t) {
				case FARMS -> sprites.image(ArtMap.MEAT);
				case MASONRY -> sprites.image(UI_ICON + "01.png");
				case BLACKSMITH -> sprites.image(UI_ICON + "05.png");
				case ARMORY -> sprites.image(UI_ICON + "06.png");
				case FLETCHING -> sprites.image(ArtMap.ARROW);
				case DRILL_YARD -> sprites.image(ArtMap.buildingPath(Side.A, "Barracks.png"));
				case CASTLE_WALLS -> sprites.image(ArtMap.buildingPath(Side.A, "Castle.png"));
			};
		}
		if (item instanceof PowerType t) {
			return switch (t) {
				case RALLY -> sprites.image(UI_ICON + "12.png");
				case VOLLEY -> sprites.image(ArtMap.ARROW);
				case REPAIR -> sprites.image(TOOL);
				// The puddle is painted on lookup, but of caches it, so it is drawn once per Icons
				// instance.
				case TAR -> Optional.of(tarPuddle());
				case STREAK_SHIELD -> sprites.image(UI_ICON + "06.png");
				case METEOR -> sprites.strip(ArtMap.EXPLOSION).map(s -> s.frame(2));
			};
		}
		if (item instanceof DropKind d) {
			return switch (d) {
				case RELIC -> sprites.image(ArtMap.GOLD_STONE);
				case CRATE -> sprites.image(ArtMap.WOOD);
				// Every other drop kind falls back to the gold pile.
				default -> sprites.image(ArtMap.GOLD_PILE);
			};
		}
		return Optional.empty(); // other enums have no art
	}

	/** No tile exists for tar, so a drawn puddle stands in for it. */
	private static BufferedImage tarPuddle() {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Theme.INK);
		g.fillOval(4, 22, 56, 28);
		g.fillOval(14, 14, 26, 20);
		g.setColor(new Color(0x5B4A6B));
		g.fillOval(14, 27, 16, 6);
		g.fillOval(36, 34, 10, 4);
		g.dispose();
		return img;
	}

	/** Crops transparent margins so {@link SpriteDraw#fit} sizes the artwork itself. */
	static BufferedImage trim(BufferedImage img) {
		// The box starts inverted (min at the image size, max at -1), so the first opaque pixel
		// sets all four edges.
		int minX = img.getWidth(), minY = img.getHeight(), maxX = -1, maxY = -1;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) >>> 24) > 8) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
		// A fully transparent image leaves maxX at -1 and is returned unchanged. getSubimage
		// shares the source's pixel data rather than copying it.
		return maxX < 0 ? img : img.getSubimage(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}
}
