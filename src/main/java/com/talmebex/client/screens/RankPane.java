package com.talmebex.client.screens;

import com.talmebex.client.ui.Ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The leaderboard: one line per player.
 *
 * <p>It is not opaque, so it draws on the background of whatever holds it.
 * Your own row is set off in bold, in the accent color.
 */
final class RankPane extends JPanel {

    private static final int ROW_H = 22;

    private record Row(String rank, String name, String rating, String wins, String losses) {}

    /** Fixed column x-positions keep the numbers aligned regardless of font. */
    private static final int[] COLUMN_X = {0, 50, 250, 340, 410};
    private static final String[] HEADINGS = {"#", "Player", "Rating", "Wins", "Losses"};

    private final List<Row> rows = new ArrayList<>();
    private String myName = "";
    private boolean loaded;

    RankPane() {
        setOpaque(false);
    }

    void myName(String name) {
        this.myName = name;
    }

    /** Entries as {@code rank,name,rating,wins,losses}, separated by ';', or empty. */
    void setRows(String payload) {
        rows.clear();
        // This is set even for an empty payload, so an empty board stops showing "Loading...".
        loaded = true;
        if (!payload.isEmpty()) {
            for (String entry : payload.split(";")) {
                String[] f = entry.split(",");
                if (f.length != 5) {
                    // An entry without exactly five fields throws, and the entries parsed before
                    // it stay in rows.
                    throw new IllegalArgumentException("bad leaderboard entry: " + entry);
                }
                rows.add(new Row(f[0], f[1], f[2], f[3], f[4]));
            }
        }
        repaint();
    }

    int rowCount() {
        return rows.size();
    }

    @Override
    protected void paintComponent(Graphics rawG) {
        super.paintComponent(rawG);
        // The drawing works on a copy, so the font, color and hint changes do not reach the
        // caller's Graphics. The copy is disposed at the end.
        var g = (Graphics2D) rawG.create();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The headings sit on the first baseline, and each player is drawn one ROW_H lower.
        int y = ROW_H;
        g.setFont(Ui.boldFont());
        g.setColor(Ui.TEXT_DIM);
        drawRow(g, y, HEADINGS);
        g.setFont(Ui.textFont());
        if (!loaded) {
            // The placeholder is drawn in the first player row's slot.
            g.drawString("Loading...", 0, y + ROW_H);
        }
        for (Row row : rows) {
            y += ROW_H;
            // The player's own row is found by an exact, case-sensitive name match.
            boolean mine = row.name().equals(myName);
            g.setFont(mine ? Ui.boldFont() : Ui.textFont());
            g.setColor(mine ? Ui.ACCENT : Ui.TEXT);
            drawRow(g, y, new String[]{row.rank(), row.name(), row.rating(), row.wins(), row.losses()});
        }
        g.dispose();
    }

    private static void drawRow(Graphics2D g, int y, String[] cells) {
        for (int i = 0; i < cells.length; i++) {
            // COLUMN_X needs at least as many entries as there are cells. Both the headings and
            // the rows have five.
            g.drawString(cells[i], COLUMN_X[i], y);
        }
    }
}
