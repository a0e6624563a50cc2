package com.talmebex.client.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders a 9-slice panel sheet at any size. Slice boundaries are found
 * at runtime by scanning near-transparent gaps, so nothing is hard-coded.
 *
 * The end bands are stretched to fill their share of the panel; the middle
 * column and middle row are tiled at the sheet's scale.
 */
public final class NineSlice {

    /**
     * A pixel counts as content only when its alpha is above 8 out of 255, so faint edge noise
     * does not join two slices into one run.
     */
    private static final int OPAQUE_FROM = 8;

    private final BufferedImage sheet;
    private final int[][] columns;
    private final int[][] rows;
    private final Map<String, BufferedImage> rendered = new HashMap<>();

    private NineSlice(BufferedImage sheet, int[][] columns, int[][] rows) {
        this.sheet = sheet;
        this.columns = columns;
        this.rows = rows;
    }

    public static NineSlice of(BufferedImage sheet) {
        int[][] columns = runs(sheet, true);
        int[][] rows = runs(sheet, false);
        // Exactly three columns are required; a single row is also accepted, and that row is then
        // stretched over the panel's whole height.
        if (columns.length != 3 || (rows.length != 3 && rows.length != 1)) {
            throw new IllegalArgumentException(
                    "not a panel sheet: " + columns.length + " x " + rows.length);
        }
        return new NineSlice(sheet, columns, rows);
    }

    /** Runs of content separated by near-transparent gaps, along one axis. */
    private static int[][] runs(BufferedImage img, boolean alongX) {
        int length = alongX ? img.getWidth() : img.getHeight();
        int across = alongX ? img.getHeight() : img.getWidth();
        List<int[]> found = new ArrayList<>();
        int start = -1;
        // The loop runs one step past the end, and that step is never filled, so a run that
        // touches the far edge is still closed and recorded.
        for (int i = 0; i <= length; i++) {
            boolean filled = false;
            for (int j = 0; i < length && j < across && !filled; j++) {
                int argb = alongX ? img.getRGB(i, j) : img.getRGB(j, i);
                filled = (argb >>> 24) > OPAQUE_FROM;
            }
            if (filled && start < 0) {
                start = i;
            } else if (!filled && start >= 0) {
                // Both ends of a run are inclusive pixel indices.
                found.add(new int[] {start, i - 1});
                start = -1;
            }
        }
        return found.toArray(new int[0][]);
    }

    /** A {@code width x height} panel, cached per size and scale. Never modifies the sheet. */
    public BufferedImage render(int width, int height, double scale) {
        // Every distinct size and scale keeps its own image for the life of this object.
        String key = width + "x" + height + "@" + scale;
        return rendered.computeIfAbsent(key, k -> build(width, height, scale));
    }

    private BufferedImage build(int width, int height, double scale) {
        // BufferedImage rejects a zero or negative size, so the image is at least 1x1 even when
        // asked for less.
        BufferedImage out = new BufferedImage(
                Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        int[] xs = edges(columns, width, scale);
        // With a single-row sheet there are no end bands vertically, so that one row covers the
        // full height.
        int[] ys = rows.length == 1 ? new int[] {0, height} : edges(rows, height, scale);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < 3; c++) {
                // The middle column is tiled at its source width times the scale (16 px at scale 2
                // gives 32 px tiles); the end columns are stretched to their band.
                int stepX = c == 1
                        ? Math.max(1, (int) Math.round((columns[c][1] - columns[c][0] + 1) * scale))
                        : xs[c + 1] - xs[c];
                int stepY = rows.length == 3 && r == 1
                        ? Math.max(1, (int) Math.round((rows[r][1] - rows[r][0] + 1) * scale))
                        : ys[r + 1] - ys[r];
                // The clip cuts the last tile of a band at the band's edge, so it cannot spill
                // into the next band.
                g.setClip(xs[c], ys[r],
                        xs[c + 1] - xs[c], ys[r + 1] - ys[r]);
                // The step is at least 1, so a zero step can never stall the loop.
                for (int y = ys[r]; y < ys[r + 1]; y += Math.max(1, stepY)) {
                    for (int x = xs[c]; x < xs[c + 1]; x += Math.max(1, stepX)) {
                        // The source end coordinates are exclusive, hence the +1 on the inclusive
                        // run ends.
                        g.drawImage(sheet, x, y, x + stepX, y + stepY,
                                columns[c][0], rows[r][0],
                                columns[c][1] + 1, rows[r][1] + 1, null);
                    }
                }
            }
        }
        g.dispose();
        return out;
    }

    /**
     * Band edges along one axis: the end bands keep their scaled size, split
     * evenly when together they would not fit.
     */
    private static int[] edges(int[][] pieces, int total, double scale) {
        int first = (int) Math.round((pieces[0][1] - pieces[0][0] + 1) * scale);
        int last = (int) Math.round((pieces[2][1] - pieces[2][0] + 1) * scale);
        // For example, ends of 10 and 12 px at scale 2 need 44 px; in a 30 px panel they become 15
        // and 15, and the middle band is empty.
        if (first + last > total) {
            first = total / 2;
            last = total - first;
        }
        return new int[] {0, first, total - last, total};
    }
}
