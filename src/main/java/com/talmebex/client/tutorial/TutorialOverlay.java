package com.talmebex.client.tutorial;

import com.talmebex.client.ClientMain;
import com.talmebex.client.render.Theme;
import com.talmebex.client.ui.Ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

/** The tutorial's glass pane over the real screen: it dims everything but the highlighted
 * areas, shows the step text in a box and adds the Next / Back / Skip controls and question
 * buttons.
 *
 * The pane is transparent and takes clicks only where something must be clickable:
 * explaining and question modes block everything, acting mode only claims the text box and
 * the skip control, free play only the skip control. */
final class TutorialOverlay extends JComponent {
    private static final long serialVersionUID = 1L;

    /** What the pane offers right now. */
    enum Mode { NONE, EXPLAIN, DO, FREE, MODAL }

    /**
     * PAD and LINE must equal TutorialPainter's, since the box is sized here and its text drawn
     * there.
     */
    private static final int PAD = 22;
    private static final int LINE = 24;

    /**
     * One rectangle serves as the skip button's bounds, its click region and an area the step box
     * avoids.
     */
    private static final Rectangle SKIP = new Rectangle(8, 86, 150, 30);
    private static final int MODAL_LOW_Y = 520;
    private static final Rectangle TIP = new Rectangle(310, 88, 660, 32); // free play tip

    private final JButton next = Ui.button("Next", this::pressNext);
    private final JButton back = Ui.button("Back", this::pressBack);
    /**
     * The real skip action is attached in the constructor, the first place onSkip is available.
     */
    private final JButton skip = Ui.button("Skip tutorial", () -> {});
    private final JButton yes = Ui.button("", () -> {});
    private final JButton no = Ui.button("", () -> {});
    private final JButton mid = Ui.button("", () -> {});
    private transient Runnable onMid = () -> {};
    private boolean three;
    private final transient Runnable onNext;
    private final transient Runnable onBack;

    private transient Runnable onYes = () -> {};
    private transient Runnable onNo = () -> {};

    private Mode mode = Mode.NONE;
    private Mode before = Mode.NONE; // mode to return to when an ask settles
    private String stepLabel = "";
    private String text = "";
    private String modalText = "";
    private boolean canBack;
    private String hint = "";
    private String tip = "";
    private String modalTitle = "";
    private boolean modalLow;
    private transient List<Rectangle> spot = List.of();

    private final transient Rectangle box = new Rectangle();

    TutorialOverlay(Runnable onNext, Runnable onBack, Runnable onSkip) {
        this.onNext = onNext;
        this.onBack = onBack;
        setLayout(null);
        setOpaque(false);
        setFocusable(true);
        for (JButton b : List.of(next, back, skip, yes, no, mid)) {
            b.setFocusable(false); // keys reach the pane, not whichever button has focus
            add(b);
        }
        // Listeners read onYes, onNo and onMid when clicked, so ask can swap the actions without
        // touching the buttons.
        skip.addActionListener(e -> onSkip.run());
        yes.addActionListener(e -> onYes.run());
        no.addActionListener(e -> onNo.run());
        mid.addActionListener(e -> onMid.run());
        skip.setBounds(SKIP);
        // Explaining and question modes take the keys; other modes let them through.
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // Only explaining and question modes handle keys here.
                if (mode == Mode.EXPLAIN || mode == Mode.MODAL) {
                    onKey(e.getKeyCode());
                    e.consume();
                }
            }
            @Override public void keyTyped(KeyEvent e) {
                if (mode == Mode.EXPLAIN || mode == Mode.MODAL) e.consume();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (mode == Mode.EXPLAIN) pressNext(); // click anywhere to continue
            }
        });
        refreshButtons();
    }

    Mode mode() {
        return mode;
    }

    Rectangle box() {
        // A copy, so callers cannot move the box.
        return new Rectangle(box);
    }

    /** Shows a step in one of the two modes. */
    void explain(String label, String body, List<Rectangle> lit, boolean canBack) {
        // Set before show, whose layout pass reads it to decide whether Back is visible.
        this.canBack = canBack;
        show(Mode.EXPLAIN, label, body, "", lit);
        // The key listener only fires while the pane has the focus.
        requestFocusInWindow();
    }

    void action(String label, String body, List<Rectangle> lit) {
        show(Mode.DO, label, body, "", lit);
    }

    /** Moves the highlight when it changed. */
    void relight(List<Rectangle> lit) {
        // Rectangles compare by value, so an unchanged highlight skips the relayout.
        if (!lit.equals(spot)) { spot = lit; place(); }
    }

    /** Free play shows only the tip and the skip control. */
    void free() {
        show(Mode.FREE, "", "", "", List.of());
    }

    void hint(String line) {
        hint = line;
        // show resets the hint to empty, so a hint must be set after the step it belongs to.
        if (mode == Mode.DO) place();
    }

    void tip(String line) {
        // Null becomes empty because painting tests isEmpty.
        tip = line == null ? "" : line;
    }

    void ask(String title, String body, String yesLabel, Runnable yesAction,
             String noLabel, Runnable noAction) {
        ask(title, body, yesLabel, yesAction, noLabel, noAction, false);
    }

    /** A question above the lesson. Takes the focus so Esc works and remembers the mode it
     * interrupted. When low, the box sits at a fixed height instead of centred. */
    void ask(String title, String body, String yesLabel, Runnable yesAction,
             String noLabel, Runnable noAction, boolean low) {
        // Reset so that a plain question after askThree hides the middle button.
        three = false;
        modalLow = low;
        // A question replacing another keeps the original mode, so closing still returns to the
        // lesson.
        if (mode != Mode.MODAL) before = mode;
        mode = Mode.MODAL;
        modalTitle = title;
        modalText = body;
        yes.setText(yesLabel);
        no.setText(noLabel);
        onYes = yesAction;
        onNo = noAction;
        place();
        requestFocusInWindow();
    }

    /** Three ways forward, shown low like {@link #ask} with a middle button between the other
     * two. */
    void askThree(String title, String body, String leftLabel, Runnable leftAction,
                  String middleLabel, Runnable middleAction, String rightLabel, Runnable rightAction) {
        ask(title, body, leftLabel, leftAction, rightLabel, rightAction, true);
        // three is set after ask has laid out, so place runs again for the wider box.
        three = true;
        mid.setText(middleLabel);
        onMid = middleAction;
        place();
    }

    /** Dismisses the question and restores the mode it interrupted. */
    void closeAsk() {
        // Without an open question this does nothing.
        if (mode == Mode.MODAL) {
            mode = before;
            place();
        }
    }

    private void show(Mode newMode, String label, String body, String note, List<Rectangle> lit) {
        mode = newMode;
        stepLabel = label;
        text = body;
        hint = note;
        spot = lit;
        place();
    }

    private void pressNext() {
        if (mode == Mode.EXPLAIN) onNext.run();
    }

    private void pressBack() {
        if (mode == Mode.EXPLAIN) onBack.run();
    }

    private void onKey(int code) {
        if (mode == Mode.MODAL) {
            if (code == KeyEvent.VK_ESCAPE) onNo.run();
        } else {
            if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE
                    || code == KeyEvent.VK_RIGHT) {
                pressNext();
            } else if ((code == KeyEvent.VK_LEFT || code == KeyEvent.VK_BACK_SPACE)
                    && back.isVisible()) {
                pressBack();
            }
        }
    }

    /** The pane claims only its clickable regions; everywhere else clicks fall through to the
     * screen below. */
    @Override
    public boolean contains(int x, int y) {
        return switch (mode) {
            case NONE -> false;
            case DO -> box.contains(x, y) || SKIP.contains(x, y);
            case FREE -> SKIP.contains(x, y);
            case EXPLAIN, MODAL -> true;
        };
    }

    /** Sizes the box to its text; questions are centred (or low), steps go to a spot clear of
     * the highlight and the skip control. */
    private void place() {
        boolean modal = mode == Mode.MODAL;
        // 660 for a three-button question, 480 for other questions, 600 when explaining, 540
        // otherwise.
        int width = modal ? (three ? 660 : 480) : mode == Mode.EXPLAIN ? 600 : 540;
        var lines = TutorialPainter.wrap(getFontMetrics(TutorialPainter.BODY),
                body(), width - 2 * PAD);
        // For example, an explaining step with three lines and no hint is 22 + 24 + 72 + 54 + 16 =
        // 188 high. The 28 for a hint matches where the painter draws it.
        int height = PAD + (modal ? 34 : LINE) + lines.size() * LINE
                + (hint.isEmpty() ? 0 : 28) + (mode == Mode.EXPLAIN || modal ? 54 : 0)
                + PAD - 6;
        // Layout assumes a 1280 by 720 screen; a box 188 high centres at y 266.
        int anchorY = modalLow ? MODAL_LOW_Y : (ClientMain.HEIGHT - height) / 2;
        Rectangle at = modal
                ? new Rectangle((ClientMain.WIDTH - width) / 2, anchorY, width, height)
                : TutorialPainter.clearSpot(spot, SKIP, width, height);
        box.setBounds(at);
        refreshButtons();
        repaint();
    }

    private String body() {
        return mode == Mode.MODAL ? modalText : text;
    }

    private List<String> lines() {
        return TutorialPainter.wrap(getFontMetrics(TutorialPainter.BODY),
                body(), box.width - 2 * PAD);
    }

    private void refreshButtons() {
        boolean explain = mode == Mode.EXPLAIN;
        boolean modal = mode == Mode.MODAL;
        next.setVisible(explain);
        back.setVisible(explain && canBack);
        yes.setVisible(modal);
        no.setVisible(modal);
        skip.setVisible(mode != Mode.NONE && !modal);
        // Buttons are 40 high, with their bottom edge 18 px above the box's bottom.
        int y = box.y + box.height - PAD - 36;
        next.setBounds(box.x + box.width - PAD - 110, y, 110, 40);
        back.setBounds(box.x + PAD, y, 110, 40);
        // Three buttons 190 wide fit in the 616 px inside a 660 box.
        int w = three ? 190 : 200;
        yes.setBounds(box.x + PAD, y, w, 40);
        no.setBounds(box.x + box.width - PAD - w, y, w, 40);
        mid.setVisible(modal && three);
        mid.setBounds(box.x + (box.width - w) / 2, y, w, 40);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Painting on a copy keeps the stroke and rendering hints from reaching other components.
        Graphics2D g = (Graphics2D) graphics.create();
        Theme.quality(g);
        // The outline also shows under a question, except one opened from free play.
        boolean lit = mode == Mode.EXPLAIN || mode == Mode.DO
                || (mode == Mode.MODAL && before != Mode.FREE);
        if (mode == Mode.EXPLAIN || mode == Mode.MODAL) {
            TutorialPainter.dim(g, mode == Mode.EXPLAIN ? spot : List.of());
        }
        if (lit) TutorialPainter.outline(g, spot);
        if (mode == Mode.EXPLAIN || mode == Mode.DO) {
            TutorialPainter.box(g, box, stepLabel, lines(), hint);
        } else if (mode == Mode.FREE && !tip.isEmpty()) {
            TutorialPainter.tip(g, TIP, tip);
        } else if (mode == Mode.MODAL) {
            TutorialPainter.modal(g, box, modalTitle, lines());
        }
        g.dispose();
    }
}
