/*
 * Supplies the shared palette, a bold font cache and the drawing helpers that the painters call
 * each frame. Panel and ribbon art is looked up once per kind through the shared sprite loader and
 * cut into nine-slice pieces. The result is cached as an Optional, so a missing image is
 * remembered and is drawn as a flat coloured shape from then on. The text helpers all go through
 * text(), which draws an ink drop shadow before the coloured glyphs; centered and rightAligned
 * only work out the starting x. All state is static and is filled on first use.
 */
package com.talmebex.client.render;

import com.talmebex.shared.Side;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * The presentation palette, the font, and shared drawing helpers for the
 * painters.
 */
public final class Theme {
    private static final Logger LOG = Logger.getLogger(Theme.class.getName());
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path FONT_FILE = Path.of("assets", "fonts", "PixelifySans.ttf");

    /** pkg-relative prefix for the pack's panel art. */
    private static final String UI = "UI Elements/UI Elements/";

    public static final Color INK = new Color(0x2B2233);
    public static final Color PAPER = new Color(0xEFE2C4);
    public static final Color TEXT = new Color(0xFFF6DF);
    public static final Color TEXT_DIM = new Color(0xC9B99A);
    public static final Color GOLD = new Color(0xFFD23F);
    public static final Color DANGER = new Color(0xF2545B);
    public static final Color GOOD = new Color(0x6FCF57);
    public static final Color BLUE = new Color(0x4A9BD9);
    public static final Color RED = new Color(0xE8584F);
    public static final Color WOOD = new Color(0x7A4E3B);
    public static final Color WOOD_DARK = new Color(0x4B2F2A);
    public static final Color SHADE = new Color(0, 0, 0, 150);

    /**
     * Holds only static members and is never instantiated.
     */
    private Theme() {}

    /** Raw art access for the painters outside this package's panel helpers. */
    public static Sprites art() { return ART; }

    /** The side colour A or B used everywhere. */
    public static Color of(Side side) {
        // Any value other than A, null included, gets RED.
        return side == Side.A ? BLUE : RED;
    }

    /**
     * Static fields initialise in textual order, so loadFont runs before ART is assigned and must
     * not touch ART.
     */
    private static final Font BASE = loadFont();
    private static final Map<Integer, Font> FONTS = new HashMap<>();

    public static Font font(int size) {
        // Each point size is derived once, in bold, and then reused, so font(24) returns the same
        // instance on every call.
        return FONTS.computeIfAbsent(size, s -> BASE.deriveFont(Font.BOLD, s));
    }

    private static Font loadFont() {
        // A missing or unreadable file falls back to the logical sans-serif font, and font() still
        // derives the requested sizes from it.
        if (Files.isRegularFile(FONT_FILE)) {
            try {
                return Font.createFont(Font.TRUETYPE_FONT, FONT_FILE.toFile());
            } catch (FontFormatException | IOException e) {
                // The failure is only logged and never thrown.
                LOG.warning("could not load " + FONT_FILE + ": " + e.getMessage());
            }
        }
        return new Font(Font.SANS_SERIF, Font.BOLD, 12);
    }

    /**
     * Call this on a Graphics before drawing; bilinear interpolation smooths the scaled sprite and
     * nine-slice images.
     */
    public static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /**
     * Panel kinds and their art files under the UI kit folder. The art is
     * nine-sliced so it fits any size; without art the panel goes flat.
     */
    public enum Panel {
        WOOD("Wood Table/WoodTable.png"),
        PAPER("Papers/RegularPaper.png"),
        DARK("Papers/SpecialPaper.png"),
        BANNER("Banners/Banner.png"),
        BUTTON("Buttons/BigBlueButton_Regular.png"),
        BUTTON_DOWN("Buttons/BigBlueButton_Pressed.png"),
        BUTTON_RED("Buttons/BigRedButton_Regular.png"),
        BUTTON_RED_DOWN("Buttons/BigRedButton_Pressed.png"),
        BAR("Bars/BigBar_Base.png"),
        SMALL_BAR("Bars/SmallBar_Base.png");

        /**
         * Relative to the UI prefix, which is prepended at lookup.
         */
        private final String file;

        Panel(String file) { this.file = file; }
    }

    /** Colour rows of the big ribbon sheet, in sheet order. */
    public enum Ribbon { BLUE, RED, YELLOW, PURPLE, BLACK }

    /** Height of one colour row in the ribbon sheet. */
    private static final int RIBBON_ROW_H = 128;

    /**
     * An empty Optional is stored too, so a failed art lookup is not retried every frame.
     */
    private static final Map<Panel, Optional<NineSlice>> PANELS = new HashMap<>();
    private static final Map<Ribbon, Optional<NineSlice>> RIBBONS = new HashMap<>();

    public static void panel(Graphics2D g, Panel kind, int x, int y, int w, int h, double scale) {
        Optional<NineSlice> slices = PANELS.computeIfAbsent(kind, k ->
                ART.image(UI + k.file).map(NineSlice::of));
        if (slices.isPresent()) {
            g.drawImage(slices.get().render(w, h, scale), x, y, null);
            return;
        }
        // Flat fallback: the outline uses w - 1 and h - 1 so that it stays inside the same box as
        // the fill.
        g.setColor(fallback(kind));
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(INK);
        g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    public static void ribbon(Graphics2D g, Ribbon colour, int x, int y, int w, int h) {
        // Every colour slices one shared sheet at row ordinal * 128, so YELLOW (ordinal 2) takes y
        // 256 to 383; the enum order must match the sheet.
        Optional<NineSlice> slices = RIBBONS.computeIfAbsent(colour, c -> ART.image(UI + "Ribbons/BigRibbons.png").map(sheet ->
                NineSlice.of(sheet.getSubimage(0, c.ordinal() * RIBBON_ROW_H, sheet.getWidth(), RIBBON_ROW_H))));
        if (slices.isPresent()) {
            // The scale follows the requested height, so h = 206 gives 2.0.
            g.drawImage(slices.get().render(w, h, h / 103.0), x, y, null);
            return;
        }
        // Only RED and BLUE have their own colour; YELLOW, PURPLE and BLACK all fall back to GOLD.
        g.setColor(colour == Ribbon.RED ? RED : colour == Ribbon.BLUE ? BLUE : GOLD);
        g.fillRect(x, y, w, h);
    }

    private static Color fallback(Panel kind) {
        return switch (kind) {
            case PAPER, BANNER -> PAPER;
            case DARK, BAR, SMALL_BAR -> WOOD_DARK;
            case BUTTON, BUTTON_DOWN -> BLUE;
            case BUTTON_RED, BUTTON_RED_DOWN -> RED;
            // WOOD and any other kind without a case get the wood colour.
            default -> WOOD;
        };
    }

    /**
     * Uncached pass-through to the loader, with the UI prefix added.
     */
    public static Optional<BufferedImage> ui(String file) {
        return ART.image(UI + file);
    }

    /**
     * Draws one line with an ink shadow so the text reads on any background.
     */
    public static void text(Graphics2D g, String text, int x, int baseline,
                            Font font, Color color) {
        g.setFont(font);
        g.setColor(INK);
        // The shadow offset is 2 px for sizes of 20 and up, otherwise 1, so size 24 drawn at (100,
        // 50) shadows at (102, 52).
        int d = font.getSize() >= 20 ? 2 : 1;
        g.drawString(text, x + d, baseline + d);
        g.setColor(color);
        g.drawString(text, x, baseline);
    }

    public static void centered(Graphics2D g, String text, int centerX, int baseline,
                                Font font, Color color) {
        FontMetrics fm = g.getFontMetrics(font);
        // Integer halving: a width of 81 centred on 200 starts at x 160.
        text(g, text, centerX - fm.stringWidth(text) / 2, baseline, font, color);
    }

    public static void rightAligned(Graphics2D g, String text, int rightX, int baseline,
                                    Font font, Color color) {
        FontMetrics fm = g.getFontMetrics(font);
        // A width of 40 ending at 300 starts at 260.
        text(g, text, rightX - fm.stringWidth(text), baseline, font, color);
    }

    private static final Sprites ART = new Sprites(ArtMap.ROOT, new AssetLoader());

    /** A gauge bar with the fill baked in - works in every colour, no art dependency. */
    public static void bar(Graphics2D g, int x, int y, int w, int h, double fraction, Color fill) {
        // The fraction is clamped to 0..1, so overfull or negative values draw full or empty.
        double f = Math.max(0, Math.min(1, fraction));
        g.setColor(INK);
        // An ink border reaching 2 px beyond the box on every side.
        g.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 6, 6);
        g.setColor(new Color(0x4A3F55));
        g.fillRect(x, y, w, h);
        // For example, w = 100 and fraction 0.456 gives 46 filled pixels.
        int filled = (int) Math.round(w * f);
        g.setColor(fill);
        g.fillRect(x, y, filled, h);
        g.setColor(new Color(255, 255, 255, 70));
        // Highlight over the top third of the fill, at least 1 px tall; it is invisible when
        // filled is 0.
        g.fillRect(x, y, filled, Math.max(1, h / 3));
    }
}
