/*
 * Shows a notification balloon anchored to a temporary icon at the front of the IDE status tray,
 * then removes that icon again. showBalloon adds the icon to the tray and builds a balloon with a
 * bold, localized header and word-wrapped text. It attaches an action that removes the icon when
 * the balloon is acted on, and shows the balloon for BALLOON_LIFE_TIME. It also starts a thread
 * that removes the icon after the same interval, so either removal path, or both, may run for one
 * balloon.
 */
package com.talnolio.jrebel.config.util;

import com.talnolio.jrebel.util.MsgProvider;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.text.MultiLineLabel;
import oracle.bali.ewt.text.WordWrapper;
import oracle.ide.Ide;
import oracle.javatools.ui.balloon.Balloon;
import oracle.javatools.ui.balloon.BalloonConstraint;
import oracle.javatools.ui.balloon.BalloonManager;

public class UiHelper {

  /**
   * 25 000 ms serves both as the balloon's display time and as the removal thread's sleep, so the
   * anchor icon stays in the tray for as long as the balloon can be shown.
   */
  private static final int BALLOON_LIFE_TIME = 25 * 1000; // millis

  /**
   * Shows balloon intended for displaying some info from JRebel to user.
   */
  public static void showBalloon(String headerKey, String text) {
    showBalloon(headerKey, text, null);
  }

  /**
   * Shows balloon intended for displaying some info from JRebel to user.
   */
  public static void showBalloon(String headerKey, String text, Icon icon) {
    // The icon is installed before the manager is created because BalloonManager.forTarget anchors
    // the balloon to this tray label.
    final JComponent statusTrayIcon = installStatusBarIcon(icon);
    final Balloon balloon = createBalloon(headerKey, text, icon);
    final Action action = createBalloonAction(statusTrayIcon);
    balloon.addActionListener(action);
    final BalloonManager balloonManager = BalloonManager.forTarget(statusTrayIcon);
    balloonManager.show(balloon, BALLOON_LIFE_TIME);
    // remove status icon
    new StatusTrayIconRemovingThread(statusTrayIcon).start();
  }

  public static Balloon createBalloon(String headerKey, String text) {
    return createBalloon(headerKey, text, null);
  }

  public static Balloon createBalloon(String headerKey, String text, Icon icon) {
    // getMsg throws IllegalArgumentException for a null or blank headerKey, and a key absent from
    // the bundle shows as "???_" plus the key.
    final JLabel header = new JLabel(MsgProvider.getMsg(headerKey));
    header.setFont(header.getFont().deriveFont(Font.BOLD));
    // With a null icon the header is text only, and the same null icon gives an empty tray label.
    if (icon != null) {
      header.setIcon(icon);
    }
    final Component textLabel = createMultiLineLabel(text);
    final Balloon balloon = new Balloon();
    balloon.add(header, BalloonConstraint.HEADER);
    balloon.add(textLabel, BalloonConstraint.TEXT);
    return balloon;
  }

  public static Action createBalloonAction(final JComponent statusTrayIcon) {
    return new BallonAction(statusTrayIcon);
  }

  /**
   * Adds an icon label to the start of the IDE status tray.
   */
  public static JComponent installStatusBarIcon(Icon icon) {
    final JLabel iconLabel = new JLabel();
    iconLabel.setIcon(icon);
    // Index 0 puts the label before the tray's existing items, and revalidate makes the tray lay
    // it out at once.
    ideStatusTray().add(iconLabel, 0);
    ideStatusTray().revalidate();
    return iconLabel;
  }

  public static Component createMultiLineLabel(String text) {
    final MultiLineLabel label = new MultiLineLabel();
    label.setTextWrapper(WordWrapper.getTextWrapper());
    // Forty preferred columns sets the width at which WordWrapper breaks the text into lines.
    label.setPreferredColumns(40);
    label.setText(text);
    return label;
  }
  
  /**
   * @return tray
   */
  public static JComponent ideStatusTray() {
    return Ide.getStatusBar().getToolbar();
  }

  /**
   * Removes the status tray icon once the balloon lifetime has passed.
   */
  static class StatusTrayIconRemovingThread extends Thread {

    private JComponent icon;

    public StatusTrayIconRemovingThread(JComponent icon) {
      this.icon = icon;
    }

    @Override
    public void run() {
      try {
        // An interrupt only cuts the wait short; the icon is still removed.
        Thread.sleep(BALLOON_LIFE_TIME);
      } catch (InterruptedException ignore) {
      }
      // The tray is changed through invokeLater so the removal runs on the Swing event dispatch
      // thread rather than this background thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          UiHelper.ideStatusTray().remove(icon);
          UiHelper.ideStatusTray().revalidate();
        }
      });
    }
  }

  /**
   * Removes the status tray icon when the balloon is acted on.
   */
  static class BallonAction extends AbstractAction {

    private static final long serialVersionUID = 1L;
    private JComponent statusTrayIcon;

    public BallonAction(JComponent statusTrayIcon) {
      this.statusTrayIcon = statusTrayIcon;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // Guards an action that was created with a null component.
      if (this.statusTrayIcon != null) {
        UiHelper.ideStatusTray().remove(this.statusTrayIcon);
        UiHelper.ideStatusTray().revalidate();
      }
    }
  }

}
