/*
 * Builds a small borderless, modeless survey dialog placed over a parent window, using fixed pixel
 * positions. The constructor lays out every widget in order: icon, question, close button, eleven
 * radio buttons numbered 0–10, the end-point captions, and "Send feedback" and "Never show again"
 * links. The dialog tracks which number is currently chosen. It commits that number as the rating
 * only when Send is clicked; closing it by any other route leaves the rating at -1. Subclasses
 * supply the icons and the placement. A parent component listener re-places the dialog on every
 * move or resize and is removed again in dispose. The main method shows a demo with red square
 * icons.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Subclasses must implement getIconForID and relocateNotification. Both are invoked from this
 * constructor, before any subclass field initializers have run, so those implementations must not
 * rely on their own instance fields.
 */
public abstract class NPSNotification extends JDialog {
    private static final long serialVersionUID = -5102601349134379740L;

    public static enum IconID {
        JREBEL_WHITE_THEME_ICON, CLOSE_VIEW_ECLIPSE
    }

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification.class);

    private static final Color BACKGROUND_GREEN = new Color(149, 193, 31);
    private static final Color DESCRIPTION_GREEN = new Color(68, 88, 14);
    private static final Color SUBMIT_GREEN = new Color(48, 63, 10);

    protected final Window parent;
    /**
     * selectedRadiobutton follows the number currently chosen. selectedRating is copied from it
     * only when Send is clicked; -1 in either means none.
     */
    private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);
    private final AtomicInteger selectedRating = new AtomicInteger(-1);
    /**
     * Kept so that dispose can unregister the exact listener that was added to the parent.
     */
    private ComponentAdapter relocator;

    public NPSNotification(@NotNull Window parent) {
        super(parent, ModalityType.MODELESS);

        this.parent = parent;
        setUndecorated(true);
        setResizable(false);

        buildNotification();

    }

    public abstract Icon getIconForID(IconID id);

    /**
     * Returns 0–10 after a Send click. It returns -1 if the dialog was closed by the close icon or
     * "Never show again", or before anything was sent.
     */
    public int getRating() {
        return selectedRating.get();
    }

    /**
     * Order matters: createWindow sets the size and null layout before any widget is added.
     * relocateNotification also needs that size.
     */
    private void buildNotification() {
        createWindow();
        createTitleArea();
        createRatingArea();
        createSendButton();
        createNeverAgainButton();
    }

    private void createWindow() {
        final int width = 350;
        final int height = 159;

        setSize(width, height);

        // Looks up the class and method by reflection so that a runtime without them only logs a
        // warning. The dialog then keeps square corners; the rounded shape uses 5-pixel arcs on
        // the 350x159 window.
        try {
            // SUN PROPRIETARY STUFF!
            final Method method = Class.forName("com.sun.awt.AWTUtilities").getMethod("setWindowShape",
                Window.class, Shape.class);
            method.invoke(null, this, new RoundRectangle2D.Double(0, 0, width, height, 5, 5));
        }
        catch (final Exception e) {
            log.warn("Cannot draw rounded corners", e);
        }

        // With no layout manager, every child must be given explicit bounds or it is not visible.
        setLayout(null);

        // Routes window closing through the overridden dispose so that the parent listener is also
        // removed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                dispose();
            }
        });

        getContentPane().setBackground(BACKGROUND_GREEN);
        setBackground(DESCRIPTION_GREEN);

        // Places the dialog once now; the listener below keeps it placed afterwards.
        relocateNotification();

        relocator = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                super.componentMoved(e);
                relocateNotification();
            }

            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                relocateNotification();
            }
        };
        parent.addComponentListener(relocator);
    }

    /**
     * Unregisters the relocator before releasing the window, so that later moves of the parent no
     * longer call relocateNotification.
     */
    @Override
    public void dispose() {
        parent.removeComponentListener(relocator);
        super.dispose();
    }

    /**
     * Called on construction and on every parent move or resize; it is expected to call
     * setLocation based on the parent's bounds and this dialog's size.
     */
    protected abstract void relocateNotification();

    private void createTitleArea() {
        createJRebelIcon();
        createTitleQuestion();
        createExitButton();
    }

    private void createJRebelIcon() {
        final JLabel label = new JLabel();
        label.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));
        add(label);

        final int width = 30;
        final int height = 30;
        final int x = 15;
        final int y = 10;
        label.setBounds(x, y, width, height);
    }

    private void createTitleQuestion() {
        final JLabel label = new JLabel();
        label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setForeground(Color.WHITE);
        // Uses 100% of the bold font's size, scaled down only on non-Windows systems.
        changeFontSize(label, 100f);
        add(label);

        final int width = 230;
        final int height = 30;
        final int x = 70;
        final int y = 10;
        label.setBounds(x, y, width, height);
    }

    private void createExitButton() {
        final JLabel label = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clearing both values means a later getRating reports -1 even if a number was
                // chosen.
                selectedRadiobutton.set(-1);
                selectedRating.set(-1);
                dispose();
            }
        });
        add(label);

        final int width = 15;
        final int height = 15;
        final int x = 320;
        final int y = 13;
        label.setBounds(x, y, width, height);
    }

    private void createRatingArea() {
        createRadioButtonDescriptions(createRadioButtonsWithLabels());
    }

    /**
     * Lays out eleven buttons, 0 to 10, each 29 px wide, starting at x = 20. The returned x is 20
     * + 11 * 29 = 339, the right edge of the last button.
     */
    private int createRadioButtonsWithLabels() {
        final Point begin = new Point(20, 50);
        final int XSTEP = 29;

        final ButtonGroup buttons = new ButtonGroup();

        for (int i = 0; i <= 10; i++) { // NOPMD
            final int buttonRating = i;
            final JRadioButton radioButton = new JRadioButton();

            // The ButtonGroup ensures that at most one number is selected at a time.
            buttons.add(radioButton);

            radioButton.setMargin(null);
            radioButton.setBorder(null);
            radioButton.setOpaque(false);
            radioButton.setText(String.valueOf(buttonRating));
            changeFontSize(radioButton, 95f);
            radioButton.setVerticalTextPosition(JRadioButton.TOP);
            radioButton.setHorizontalTextPosition(JRadioButton.CENTER);
            radioButton.setForeground(Color.BLACK);
            radioButton.setBackground(Color.WHITE);
            radioButton.setFocusPainted(false);

            // buttonRating is a per-iteration final copy of i, so each listener records its own
            // number rather than the final loop value.
            radioButton.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // change events also fire on rollover and press, only take the selected button
                    if (radioButton.isSelected()) {
                        NPSNotification.this.selectedRadiobutton.set(buttonRating);
                    }
                }
            });

            add(radioButton);

            final int width = XSTEP;
            final int height = 35;
            radioButton.setBounds(begin.x, begin.y, width, height);

            begin.x += XSTEP;
        }

        return begin.x; // So it could be used as end point of RadioButton
    }

    private void createRadioButtonDescriptions(int radioButtonEndX) {
        final JLabel notLikely = new JLabel("Not likely at all");
        final JLabel veryLikely = new JLabel("Very likely");

        for (final JLabel label : new JLabel[] { notLikely, veryLikely }) {
            changeFontSize(label, 95f);
            label.setForeground(DESCRIPTION_GREEN);
            add(label);
        }

        final int fromTop = 90;
        final int height = 20;
        // The captions sit at fixed x positions under the left and right ends of the button row,
        // not at the passed end point.
        notLikely.setBounds(15, fromTop, 80, height);
        veryLikely.setBounds(280, fromTop, 60, height);
    }

    private void createSendButton() {
        final JLabel label = new JLabel("Send feedback");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setBorder(BorderFactory.createLineBorder(SUBMIT_GREEN, 1));
        label.setForeground(SUBMIT_GREEN);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left click with a number chosen commits the rating and closes the dialog.
                // Any other click leaves the dialog open.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (selectedRadiobutton.get() >= 0) {
                        selectedRating.set(selectedRadiobutton.get());
                        dispose();
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                label.setForeground(Color.BLACK);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                label.setForeground(SUBMIT_GREEN);
            }
        });

        changeFontSize(label, 100f);
        add(label);

        final int width = 92;
        final int height = 23;
        final int x = 80;
        final int y = 124;
        label.setBounds(x, y, width, height);
    }

    private void createNeverAgainButton() {
        final JLabel label = new JLabel("Never show again");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setForeground(SUBMIT_GREEN);
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                log.debug("User asked never to see the NPS notification again");
                // Stores the preference flag before closing; the rating stays -1.
                NPSStartup.PREF_NEVER_AGAIN_CLICKED.setValue(true);
                dispose();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                label.setForeground(Color.BLACK);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                label.setForeground(SUBMIT_GREEN);
            }
        });

        changeFontSize(label, 100f);
        add(label);

        final int width = 108;
        final int height = 23;
        final int x = 172;
        final int y = 124;
        label.setBounds(x, y, width, height);
    }

    /**
     * Scales the component's current font by a percentage, times 0.8 outside Windows. Example:
     * size 12 at 95% on a non-Windows system gives 12 * 95 * 0.8 / 100 = 9.12.
     */
    private void changeFontSize(JComponent component, float percentage) {
        final Font font = component.getFont();
        // Font sizes are slightly reduced on systems other than Windows
        final double fontSizeModifier = EnvironmentUtil.isWindows() ? 1D : 0.8D;
        component.setFont(font.deriveFont((float)((font.getSize() * percentage * fontSizeModifier) / 100)));
    }

    /**
     * Demo entry point with a plain frame as parent; the dialog opens one second after start so
     * that the frame is already on screen.
     */
    public static void main(String... args) {
        final JFrame frame = new JFrame("Test");

        // So panel will be displayed after frame in case parent is supplied
        final Timer timer = new Timer(1 * 1000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                NPSNotification nps = new NPSNotification(frame) {
                    @Override
                    public Icon getIconForID(IconID id) {
                        final Image image;

                        // Each icon is a solid red square, 16x16 for the close icon and 30x30 for
                        // the logo; any other id throws.
                        switch (id) {
                        case CLOSE_VIEW_ECLIPSE:
                            image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                            break;
                        case JREBEL_WHITE_THEME_ICON:
                            image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
                            break;
                        default:
                            throw new Error("Unexpected image id : " + id);
                        }

                        Graphics gfx = image.getGraphics();
                        try {
                            gfx.setColor(Color.RED);
                            gfx.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
                        }
                        finally {
                            gfx.dispose();
                        }

                        return new ImageIcon(image);
                    }

                    @Override
                    public void relocateNotification() {
                        // Anchors the dialog 30 px from the parent's right edge and 50 px from its
                        // bottom. Example: for an 800x600 frame at (0,0), the location is (800 -
                        // 350 - 30, 600 - 159 - 50) = (420, 391).
                        final Rectangle parentBounds = parent.getBounds();

                        final Point loc = new Point(parentBounds.x + parentBounds.width - getSize().width - 30,
                            parentBounds.y + parentBounds.height - getSize().height - 50);

                        setLocation(loc);
                    }
                };

                nps.setVisible(true);
            }
        });
        timer.setRepeats(false);
        timer.start();

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 600);
        frame.setVisible(true);

    }

}
