package com.talmebex.client.ui;

import com.talmebex.client.ClientMain;
import com.talmebex.client.render.Background;
import com.talmebex.client.render.Theme;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The menu backdrop: the painted field filling the window, a
 * translucent shade over it, and the panel's heading set on a red ribbon.
 * Panels draw theirs through this so every sheet shares one look.
 */
public class MenuBackdrop extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The backdrop image, built once and shared by every panel. */
    private static BufferedImage field;

    private final String heading;

    public MenuBackdrop(LayoutManager layout, String heading) {
        super(layout);
        this.heading = heading;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The field is built on first paint and kept in a static, so every backdrop draws the same
        // 1280x720 image unscaled; past that size only the shade covers the panel.
        if (field == null) {
            field = Background.build(ClientMain.WIDTH, ClientMain.HEIGHT, Theme.art());
        }
        // Paint on a copy so the quality hints and colours set here do not leak into the caller's
        // Graphics; it is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        Theme.quality(g2);
        g2.drawImage(field, 0, 0, null);
        g2.setColor(Theme.SHADE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        int cx = getWidth() / 2;
        // The ribbon is 500 wide and starts 250 left of centre, so it stays centred at any width.
        // The heading's y of 66 falls within the ribbon's band from 14 to 98.
        Theme.ribbon(g2, Theme.Ribbon.RED, cx - 250, 14, 500, 84);
        Theme.centered(g2, heading, cx, 66, Theme.font(38), Theme.TEXT);
        g2.dispose();
    }
}
