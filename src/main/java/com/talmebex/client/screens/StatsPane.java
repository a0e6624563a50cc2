package com.talmebex.client.screens;

import com.talmebex.client.render.Hud;
import com.talmebex.client.ui.Ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;

import javax.swing.JPanel;

/**
 * The player's record as label and value rows, with readable texts where
 * there is no data yet.
 */
final class StatsPane extends JPanel {

  private static final int ROW_H = 28;

  /** {label, value} pairs in display order, ready to paint. */
  private List<String[]> lines = List.of();

  StatsPane() {
    setOpaque(false);
  }

  /** Turns the fields of a stats message into display rows. */
  void setStats(List<String> fields) {
    // Fields 1 to 6 are read and field 0 is unused. A short list or a non-numeric count throws
    // here, before lines is replaced.
    int wins = Integer.parseInt(fields.get(2));
    int losses = Integer.parseInt(fields.get(3));
    String troop = fields.get(5);
    lines = List.of(
        new String[] {"Rating", fields.get(1)},
        new String[] {"Rated matches", wins + " won, " + losses + " lost"},
        new String[] {"Win rate", winRate(wins, losses)},
        new String[] {"Best streak", fields.get(4)},
        new String[] {"Favorite troop", troop.isEmpty() ? "none yet" : pretty(troop)},
        new String[] {"Average match", Hud.formatClock(Long.parseLong(fields.get(6)))});
    repaint();
  }

  static String winRate(int wins, int losses) {
    // The zero check shows text in place of a 0/0 rate. For 2 wins and 1 loss the rate is 67%.
    return wins + losses == 0
        ? "no rated matches yet"
        : Math.round(wins * 100.0 / (wins + losses)) + "%";
  }

  /** An enum name such as TROOP_NAME in sentence case. */
  static String pretty(String enumName) {
    String lower = enumName.toLowerCase().replace('_', ' ');
    // An empty name would throw at charAt(0), so callers check isEmpty first. FIRE_POT becomes
    // "Fire pot".
    return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    // A copy, so the hint set below does not leak to the caller. It is disposed at the end.
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Baseline of the first row. Each row moves ROW_H lower.
    int y = ROW_H;
    if (lines.isEmpty()) {
      g.setFont(Ui.textFont());
      g.setColor(Ui.TEXT_DIM);
      g.drawString("Loading...", 0, y);
    }
    for (String[] line : lines) {
      g.setFont(Ui.textFont());
      g.setColor(Ui.TEXT_DIM);
      g.drawString(line[0], 0, y);
      g.setFont(Ui.boldFont());
      g.setColor(Ui.TEXT);
      // Values share one column at x = 190.
      g.drawString(line[1], 190, y);
      y += ROW_H;
    }
    g.dispose();
  }
}
