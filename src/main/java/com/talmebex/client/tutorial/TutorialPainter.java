package com.talmebex.client.tutorial;

import com.talmebex.client.ClientMain;
import com.talmebex.client.render.Theme;
import com.talmebex.client.ui.Ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/** How the guide looks: the dim, the glow around highlighted areas, and the parchment boxes.
 * Stateless static drawing. */
final class TutorialPainter {
    private TutorialPainter() {}

    /**
     * PAD and LINE must match TutorialOverlay's, which sizes the boxes these methods draw into.
     */
    static final Font BODY = Theme.font(18);
    static final int PAD = 22;
    static final int LINE = 24;

    private static final int GAP = 12;       // breathing room kept around the highlighted area
    private static final int ROUND = 18;     // rounded corners on everything the guide draws

    /** Darkens the whole screen except the given areas, with rounded cutouts. */
    static void dim(Graphics2D g, List<Rectangle> lit) {
        // The full 1280 by 720 screen.
        Area shade = new Area(new Rectangle(0, 0, ClientMain.WIDTH, ClientMain.HEIGHT));
        for (Rectangle r : lit) {
            shade.subtract(new Area(new RoundRectangle2D.Double(
                    r.x, r.y, r.width, r.height, ROUND, ROUND)));
        }
        g.setColor(Theme.SHADE);
        g.fill(shade);
    }

    /** A pulsing gold outline around each area. */
    static void outline(Graphics2D g, List<Rectangle> lit) {
        // The sine keeps alpha between 145 and 255, within Color's range. One pulse lasts about
        // 1.4 s (2π × 220 ms).
        int alpha = 200 + (int) (55.0 * Math.sin(System.currentTimeMillis() / 220.0));
        g.setColor(new Color(255, 210, 63, alpha));
        g.setStroke(new BasicStroke(4.0F));
        for (Rectangle r : lit) {
            g.drawRoundRect(r.x, r.y, r.width, r.height, ROUND, ROUND);
        }
    }

    /** A learning step's box, with the optional hint under the text. */
    static void box(Graphics2D g, Rectangle box, String label, List<String> lines, String hint) {
        Theme.panel(g, Theme.Panel.PAPER, box.x, box.y, box.width, box.height, 0.55);
        g.setFont(Theme.font(14));
        g.setColor(Ui.TEXT_DIM);
        g.drawString(label, box.x + PAD, box.y + PAD + 6);
        int y = lines(g, box, box.y + PAD + 32, lines);
        if (!hint.isEmpty()) {
            g.setFont(Theme.font(15));
            g.setColor(Ui.ACCENT);
            // y is already one LINE past the last baseline, so the hint sits 28 px below it, the
            // same height place reserves.
            g.drawString(hint, box.x + PAD, y + LINE - 20);
        }
    }

    /** A question box with a ribbon title. */
    static void modal(Graphics2D g, Rectangle box, String title, List<String> lines) {
        Theme.panel(g, Theme.Panel.PAPER, box.x, box.y, box.width, box.height, 0.55);
        Theme.ribbon(g, Theme.Ribbon.BLUE, box.x - 24, box.y - 26, box.width + 48, 70);
        Theme.centered(g, title, box.x + box.width / 2, box.y + 20, Theme.font(26), Theme.TEXT);
        lines(g, box, box.y + PAD + 44, lines);
    }

    /** Free play's small reminder. */
    static void tip(Graphics2D g, Rectangle at, String text) {
        Theme.panel(g, Theme.Panel.WOOD, at.x, at.y, at.width, at.height, 0.3);
        Theme.centered(g, text, at.x + at.width / 2, at.y + 22, Theme.font(15), Theme.TEXT);
    }

    private static int lines(Graphics2D g, Rectangle box, int firstBaseline, List<String> lines) {
        g.setFont(BODY);
        g.setColor(Theme.INK);
        int y = firstBaseline;
        for (String line : lines) {
            g.drawString(line, box.x + PAD, y);
            y += LINE;
        }
        return y;
    }

    /** Greedy word wrap; a single word wider than the box stays on its own line (never clipped). */
    static List<String> wrap(FontMetrics fm, String body, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // An empty body yields no lines.
        for (String word : body.split(" ")) {
            // Only a non-empty line is broken, so a long word starts a line alone instead of being
            // split.
            if (line.length() > 0 && fm.stringWidth(line + " " + word) > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(line.length() == 0 ? "" : " ").append(word);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /** The first candidate position, in order, that ends above y 708 and stays clear of the
     * padded lit areas and the skip control; the first candidate when none fits. */
    static Rectangle clearSpot(List<Rectangle> lit, Rectangle skip, int w, int h) {
        // This leaves a 12 px right margin; the 708 limit below keeps the same margin at the
        // bottom of 720.
        int right = 1268 - w;
        // Tried in order: top row first, then middle, then lower.
        int[][] corners = {{340, 100}, {right, 100}, {170, 100}, {340, 345}, {right, 345},
                {12, 345}, {12, 480}, {right, 480}, {340, 480}};
        List<Rectangle> keepClear = new ArrayList<>();
        for (Rectangle r : lit) {
            Rectangle padded = new Rectangle(r);
            padded.grow(GAP, GAP);
            keepClear.add(padded);
        }
        // The skip area is kept clear without padding; lit areas get GAP on each side.
        keepClear.add(skip);
        for (int[] c : corners) {
            Rectangle candidate = new Rectangle(c[0], c[1], w, h);
            if (candidate.y + h <= 708 && keepClear.stream().noneMatch(candidate::intersects)) {
                return candidate;
            }
        }
        // This fallback may overlap a highlight.
        return new Rectangle(corners[0][0], corners[0][1], w, h);
    }
}
