/*
 * Builds the themed Swing widgets the client's dialogs share, drawing the look from Theme. Each
 * factory returns a fresh component with fonts, colours and borders set. The button and paper
 * panels override paintComponent to draw a Theme panel in place of the Swing default, and are
 * marked non-opaque so whatever lies behind them is painted first. Text fields and password fields
 * share one styling step; the list and scroll factories style a list and its frame to match.
 */
package com.talmebex.client.ui;

import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

/**
 * Shared parchment-themed widget factories, so dialogs look consistent:
 * outlined parchment panels and stepped wooden buttons.
 */
public final class Ui {

    /** Dark ink used for all normal text. */
    public static final Color TEXT = Theme.INK;
    /** Lighter ink for secondary labels. */
    public static final Color TEXT_DIM = new Color(0x7a6a58);
    /** Accent ink for titles and emphasised values. */
    public static final Color ACCENT = new Color(0x2f6fa8);

    private static final Color FIELD = new Color(0xFFF8E6);
    private static final Color SELECTED = new Color(0xF2CF7A);

    private Ui() {}

    public static Font textFont() {
        return Theme.font(15);
    }

    public static Font boldFont() {
        return Theme.font(16);
    }

    /** A wooden-plank raised button running {@code onClick} when pressed. */
    public static JButton button(String text, Runnable onClick) {
        JButton b = new JButton(text) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.quality(g2);
                // The model is armed only while the pointer stays over the button, so dragging off
                // while holding the mouse down draws the raised look again.
                boolean pressed = getModel().isArmed() && getModel().isPressed();
                Theme.Panel variant;
                // A disabled button takes the DARK variant whether or not it is pressed.
                if (!isEnabled()) {
                    variant = Theme.Panel.DARK;
                } else {
                    variant = pressed ? Theme.Panel.BUTTON_DOWN : Theme.Panel.BUTTON;
                }
                Theme.panel(g2, variant, 0, 0, getWidth(), getHeight(), 0.32);
                // The label sits 3 pixels below centre when raised and 6 when pressed.
                Theme.centered(g2, getText(), getWidth() / 2, getHeight() / 2 + (pressed ? 6 : 3),
                        getFont(), isEnabled() ? Theme.TEXT : Theme.TEXT_DIM);
                g2.dispose();
            }
        };
        b.setFont(Theme.font(16));
        // These flags turn off Swing's own fill, border and focus ring, so only the panel drawn in
        // paintComponent shows.
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setOpaque(false);
        // The width is the label's pixel width plus 44 of padding, never less than 96. For
        // example, a 40-pixel label gives 84 and is raised to 96, while an 80-pixel label gives
        // 124.
        int width = b.getFontMetrics(b.getFont()).stringWidth(text) + 44;
        b.setPreferredSize(new Dimension(Math.max(96, width), 42));
        // The click sound plays before onClick runs, so it is heard even if onClick throws.
        b.addActionListener(e -> {
            Sound.play("click");
            onClick.run();
        });
        return b;
    }

    public static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(textFont());
        l.setForeground(TEXT);
        return l;
    }

    public static JLabel title(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Theme.font(22));
        l.setForeground(TEXT);
        return l;
    }

    public static JTextField field(int columns) {
        return styled(new JTextField(columns));
    }

    public static JPasswordField passwordField(int columns) {
        return styled(new JPasswordField(columns));
    }

    /**
     * Shared by field and passwordField; it returns the same component it was given, so it works
     * for either subtype.
     */
    private static <T extends JTextComponent> T styled(T c) {
        c.setFont(Theme.font(17));
        c.setForeground(TEXT);
        c.setBackground(FIELD);
        c.setCaretColor(TEXT);
        // The outer border is a 2-pixel ink line, and the inner empty border pads the text 5
        // pixels top and bottom and 8 left and right.
        c.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Theme.INK, 2),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        return c;
    }

    public static <T> JList<T> list(ListModel<T> model) {
        JList<T> list = new JList<>(model);
        // Only one row can be selected at a time.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(textFont());
        list.setForeground(TEXT);
        list.setBackground(FIELD);
        list.setSelectionBackground(SELECTED);
        list.setSelectionForeground(TEXT);
        // Each row is 26 pixels high whatever it holds, so Swing does not measure every row.
        list.setFixedCellHeight(26);
        return list;
    }

    public static JScrollPane scroll(JList<?> list) {
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createLineBorder(Theme.INK, 2));
        return sp;
    }

    /** A transparent panel for laying out parchment controls over a backdrop. */
    public static JPanel panel(LayoutManager layout) {
        JPanel p = new JPanel(layout);
        // Non-opaque, so the backdrop painted beneath shows through.
        p.setOpaque(false);
        return p;
    }

    /** A parchment-backed panel, the unit the menu dialogs are built from. */
    public static JPanel paper(LayoutManager layout) {
        JPanel p = new JPanel(layout) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                Theme.quality(g2);
                // The whole component is covered by the PAPER panel; children are painted on top
                // of it afterwards.
                Theme.panel(g2, Theme.Panel.PAPER, 0, 0, getWidth(), getHeight(), 0.55);
                g2.dispose();
            }
        };
        p.setOpaque(false);
        // The empty border keeps child controls inside the painted parchment: 24 pixels at the
        // top, 26 at the bottom and 28 on each side.
        p.setBorder(BorderFactory.createEmptyBorder(24, 28, 26, 28));
        return p;
    }
}
