/*
 * Builds an undecorated, modeless Swing dialog that asks the user for a 0–10 rating and floats
 * over a parent window. The constructor stacks four panels, packs them and then shapes and
 * positions the window. It also attaches a listener to the parent that calls the subclass's
 * relocateNotification whenever the parent moves or resizes, and dispose removes that listener.
 * Radio buttons write the pending choice into selectedRadiobutton, and only "Send feedback" copies
 * it into selectedRating, which getRating returns. Subclasses supply the icons and the placement
 * rule.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class NPSNotification2 extends JDialog {

  private static final long serialVersionUID = -5102601349134379740L;
  
  /**
   * Keys passed to getIconForID. The title area requests each one per dialog: the first for the
   * logo, the second for the close control.
   */
  public enum IconID {
    JREBEL_WHITE_THEME_ICON,
    CLOSE_VIEW_ECLIPSE,
  }

  private final static Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification2.class);

  private final static Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private final static Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private final static Color SUBMIT_GREEN = new Color(48, 63, 10);

  /**
   * Owner window that the dialog follows. Subclasses read it in relocateNotification to compute
   * the dialog's position.
   */
  protected final Window parent;
  
  /**
   * Pending choice from the radio buttons, -1 until one is selected. It is kept apart from
   * selectedRating so that picking a number without pressing Send produces no rating.
   */
  private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);
  /**
   * Committed rating returned by getRating. It stays -1 unless Send feedback was clicked while a
   * number was selected.
   */
  private final AtomicInteger selectedRating = new AtomicInteger(-1);
  /**
   * Listener registered on parent in createWindowShape and removed in dispose. It is null until
   * createWindowShape runs inside the constructor.
   */
  private ComponentAdapter relocator;
    
  /**
   * setUndecorated must run before makeContent, because pack makes the dialog displayable and
   * decoration can no longer be changed after that. makeContent calls the abstract getIconForID
   * and relocateNotification, so subclass overrides run before the subclass's own fields are
   * initialised.
   */
  public NPSNotification2(@NotNull Window parent) {
    super(parent, Dialog.ModalityType.MODELESS);
    this.parent = parent;
    setUndecorated(true);
    setResizable(false);
    makeContent();

  }

  public abstract Icon getIconForID(IconID id);

  /**
   * Returns a value from 0 to 10 after a successful send, otherwise -1.
   */
  public int getRating() {
    return selectedRating.get();
  }

  private void makeContent() {

    JPanel pane = new JPanel(new GridBagLayout());

    // gridx 0 with gridy -1 (RELATIVE) puts each added panel in a new row under the previous one,
    // forming a single column.
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = -1;
    constraints.weightx = 100;
    constraints.weighty = 100;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    pane.setOpaque(true);

    pane.add(createTitleArea(), constraints);

    pane.add(createRatingButtonsArea(), constraints);

    pane.add(createGradeDescription(), constraints);

    // The same constraints object is reused, so this 8px bottom inset applies only to the bottom
    // panel added after it.
    constraints.insets = new Insets(0, 0, 8, 0);
    pane.add(createBottomButtonPanel(), constraints);

    setContentPane(pane);
    // pack must come before createWindowShape, which reads the packed width and height for the
    // rounded shape and the initial position.
    pack();

    createWindowShape();

  }

  /**
   * Looks up AWTUtilities by reflection, so a runtime without that class, or one that rejects
   * window shaping, only logs a warning and keeps square corners. The method then sets colours,
   * positions the dialog once and starts following the parent.
   */
  private void createWindowShape() {
    final int width = getWidth();
    final int height = getHeight();

    try {
      final Method method = Class.forName("com.sun.awt.AWTUtilities").getMethod("setWindowShape", Window.class, Shape.class);
      method.invoke(null, this, new RoundRectangle2D.Double(0.0, 0.0, width, height, 5.0, 5.0));
    }
    catch (Exception e) {
      log.warn("Cannot draw rounded corners", e);
    }

    setLayout(null);

    // Closing through the window system goes through the overridden dispose, so the relocator is
    // detached on that path too.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent windowEvent) {
        dispose();
      }
    });

    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);

    // Initial placement. Later moves and resizes of the parent reach relocateNotification through
    // the adapter below.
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
   * Every exit path (close icon, Send feedback, Never show again, window closing) ends here.
   * Removing the listener stops parent events from repositioning a disposed dialog.
   */
  @Override
  public void dispose() {
    parent.removeComponentListener(relocator);
    super.dispose();
  }

  protected abstract void relocateNotification();

  /**
   * Builds one row: logo, question, close icon. gridx -1 places each label in the next column. The
   * weights 100, 1000 and 1 hand most of the spare width to the question text.
   */
  private JPanel createTitleArea() {
    
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = -1;
    constraints.gridy = 0;
    constraints.weightx = 100;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.insets = new Insets(8, 8, 0, 16);
    constraints.anchor = GridBagConstraints.WEST;

    JLabel rebelIcon = new JLabel();
    rebelIcon.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));
    result.add(rebelIcon, constraints);

    constraints.weightx = 1000;

    constraints.insets = new Insets(8, 8, 0, 8);
    final JLabel label = new JLabel();
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);

    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");

    constraints.anchor = GridBagConstraints.CENTER;
    result.add(label, constraints);

    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.insets = new Insets(0, 16, 0, 8);
    final JLabel exitButton = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
    exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Clears both values so getRating reports -1 after the dialog is dismissed this way, even if a
    // number had been picked.
    exitButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        selectedRadiobutton.set(-1);
        selectedRating.set(-1);
        dispose();
      }
    });

    result.add(exitButton, constraints);

    return result;

  }

  /**
   * Builds eleven radio buttons labelled 0 to 10 in one ButtonGroup, so at most one is selected at
   * a time. Each button goes into the next column of row 0, and equal weights spread them evenly.
   */
  private JPanel createRatingButtonsArea() {
    
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.anchor = GridBagConstraints.CENTER;

    ButtonGroup buttonGroup = new ButtonGroup();

    // add 0-10 radio buttons
    for (int i = 0; i <= 10; i++) {
      switch (i) {
      case 0:
        // add spacing to center buttons 
        constraints.insets =  new Insets(8, 16, 8, 0);
        break;
      case 10:
        // add spacing to center buttons
        constraints.insets =  new Insets(8, 0, 8, 16);
        break;
      default:
        constraints.insets =  new Insets(8, 0, 8, 0);
        break;
      }
      

      // A final copy of the loop variable is needed so the listener below can capture it.
      final int buttonRating = i;
      final JRadioButton radioButton = new JRadioButton(String.valueOf(buttonRating));  

      buttonGroup.add(radioButton);
      radioButton.setMargin(null);
      radioButton.setBorder(null);
      radioButton.setOpaque(false);
      // Places the number above the radio circle, centred horizontally.
      radioButton.setVerticalTextPosition(SwingConstants.TOP);
      radioButton.setHorizontalTextPosition(SwingConstants.CENTER);
      radioButton.setForeground(Color.BLACK);
      radioButton.setBackground(Color.WHITE);
      radioButton.setFocusPainted(false);
      
      radioButton.addChangeListener(new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
          // change events also fire on rollover and press, only take the selected button
          if (radioButton.isSelected()) {
            selectedRadiobutton.set(buttonRating);
          }
        }
      });
      result.add(radioButton, constraints);
    }

    return result;

  }

  /**
   * Two labels share one row with equal weight, so each gets half the width. Left and right
   * alignment push the texts under the first and last buttons.
   */
  private JPanel createGradeDescription() {
    
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = -1;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    final JLabel notLikely = new JLabel("Not likely at all");
    notLikely.setFont(notLikely.getFont().deriveFont(Font.BOLD));
    notLikely.setForeground(DESCRIPTION_GREEN);
    notLikely.setHorizontalAlignment(SwingConstants.LEFT);
    // 0 is 16px right, because that button is placed right at the beginning of the line
    constraints.insets = new Insets(0, 16, 16, 0); 
    result.add(notLikely, constraints);

    final JLabel veryLikely = new JLabel("Very likely");
    veryLikely.setFont(veryLikely.getFont().deriveFont(Font.BOLD));
    veryLikely.setHorizontalAlignment(SwingConstants.RIGHT);
    veryLikely.setForeground(DESCRIPTION_GREEN);
    // 10 is 16px left, because that button is placed right at the end of the line
    constraints.insets = new Insets(0, 0, 16, 16);
    result.add(veryLikely, constraints);

    return result;

  }

  /**
   * One row: Send feedback on the left, then Never show again, each placed in the next column by
   * gridx -1.
   */
  private JPanel createBottomButtonPanel() {
    
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.gridx = -1;
    constraints.gridy = 0;

    final JLabel sendLabel = new JLabel("Send feedback");
    sendLabel.setHorizontalAlignment(SwingConstants.CENTER);
    sendLabel.setVerticalAlignment(SwingConstants.CENTER);
    sendLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SUBMIT_GREEN, 1),
                                                           BorderFactory.createEmptyBorder(4, 4, 4, 4)));
    sendLabel.setForeground(SUBMIT_GREEN);
    sendLabel.setFont(sendLabel.getFont().deriveFont(Font.BOLD));
    sendLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    sendLabel.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // Only the primary mouse button counts.
        if (e.getButton() != MouseEvent.BUTTON1) {
          return;
        }
        
        // With no number chosen, the click is ignored and the dialog stays open.
        if (selectedRadiobutton.get() < 0) {
          return;
        }

        // For example, if button 7 is selected, getRating returns 7 once the dialog is disposed.
        selectedRating.set(selectedRadiobutton.get());
        dispose();
      }
      
      @Override
      public void mouseEntered(MouseEvent e) {
        // Hover highlight; mouseExited restores the normal colour.
        sendLabel.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        sendLabel.setForeground(SUBMIT_GREEN);
      }

    });

    constraints.anchor = GridBagConstraints.EAST;
    constraints.insets = new Insets(0, 0, 0, 8);
    result.add(sendLabel, constraints);

    final JLabel labelNeverShow = new JLabel("Never show again");
    labelNeverShow.setHorizontalAlignment(SwingConstants.CENTER);
    labelNeverShow.setVerticalAlignment(SwingConstants.CENTER);
    labelNeverShow.setForeground(SUBMIT_GREEN);
    labelNeverShow.setFont(labelNeverShow.getFont().deriveFont(Font.PLAIN));
    labelNeverShow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    labelNeverShow.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent sourceEvent) {
        // Only the primary mouse button counts.
        if (sourceEvent.getButton() != MouseEvent.BUTTON1) {
          return;
        }

        log.debug("User asked never to see the NPS notification again");
        // Stores the opt-out preference and closes without touching selectedRating, so no rating
        // is reported unless one was already sent.
        NPSStartup.PREF_NEVER_AGAIN_CLICKED.setValue(true);

        dispose();
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        labelNeverShow.setForeground(Color.BLACK);
      }

      @Override
      public void mouseExited(MouseEvent e) {
        labelNeverShow.setForeground(SUBMIT_GREEN);
      }

    });

    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(0,8, 0, 0);
    result.add(labelNeverShow, constraints);

    return result;
  }

  /**
   * Manual demo that opens an 800x600 frame and, after one second, shows the dialog once from a
   * non-repeating Swing timer, whose callback runs on the event dispatch thread.
   */
  public static void main(String... args) {

    final JFrame frame = new JFrame("Test");

    Timer timer = new Timer(1000, new ActionListener() {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        NPSNotification2 nps = new NPSNotification2(frame) {
          
          @Override
          public Icon getIconForID(IconID id) {
            // Placeholder icons: solid red squares, 16px for the close control and 30px for the
            // logo.
            final Image image;
            switch(id) {
            case CLOSE_VIEW_ECLIPSE:
              image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
              break;
            case JREBEL_WHITE_THEME_ICON:
              image = new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB);
              break;
            default:
              // Reached only if an IconID constant is added without a matching case.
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
            // Anchors the dialog 30px in from the parent's right edge and 50px up from its bottom
            // edge. For example, a parent at (0,0) sized 800x600 and a 400x150 dialog give the
            // location (370, 400).
            Rectangle parentBounds = parent.getBounds();

            Point loc = new Point(parentBounds.x + parentBounds.width - getSize().width - 30, parentBounds.y + parentBounds.height
                - getSize().height - 50);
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
