/*
 * Renders each friends-list entry with one reused panel. The name sits in the centre and the
 * status and rating are pushed to the east edge. The JList calls getListCellRendererComponent for
 * every row it paints. The method loads that row's text, colours and selection background into the
 * shared labels and returns the same panel, which Swing stamps in place.
 */
package com.talmebex.client.screens;

import com.talmebex.client.render.Theme;
import com.talmebex.client.ui.Ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/** One row of the friends list: the name on the left, status and rating on
 *  the right, all dimmed while the friend is offline. */
final class FriendRow extends JPanel implements ListCellRenderer<Friend> {

    /**
     * The panel is Serializable through JPanel, so it carries a fixed version id.
     */
    private static final long serialVersionUID = 1L;

    private final JLabel name = new JLabel();
    private final JLabel detail = new JLabel();

    /**
     * An 8-pixel horizontal gap between name and detail, and 8-pixel insets left and right.
     */
    FriendRow() {
        super(new BorderLayout(8, 0));
        // Opaque so the background set per row is actually filled; a transparent panel would show
        // the list behind it.
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        name.setFont(Ui.textFont());
        detail.setFont(Theme.font(13));
        add(name, BorderLayout.CENTER);
        add(detail, BorderLayout.EAST);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends Friend> list, Friend friend,
                                                  int index, boolean selected, boolean focused) {
        // One component serves every row, so each call sets everything a row shows.
        name.setText(friend.name());
        // Example: a friend with status "online" and rating 1200 shows "online  ·  1200".
        detail.setText(friend.statusText() + "  ·  " + friend.rating());
        // Online decides the colour of both labels, so an offline friend is dimmed throughout,
        // selected or not.
        Color ink = friend.online() ? Ui.TEXT : Ui.TEXT_DIM;
        name.setForeground(ink);
        detail.setForeground(ink);
        // Selection only changes the background; the text colour always follows online status.
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        return this;
    }
}
