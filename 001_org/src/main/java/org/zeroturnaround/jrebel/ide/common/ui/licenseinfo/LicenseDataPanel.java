/*
 * Shows the current license status in a Swing panel, loading it on a background thread. Each
 * refresh starts a daemon loader that puts up a progress label, asks the controller for a
 * LicensingStatus, and then builds one of two views. One is a GridBag grid of label/value rows on
 * the west with an activation link on the east. The other is a message line with the link. A
 * static reference lets only one loader run at a time across all instances, and the loader clears
 * it when it ends. While activation is pending, a separate thread rechecks after a minute,
 * provided the session id is unchanged.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils.fat;
import static org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils.html;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public final class LicenseDataPanel extends JPanel {

  private static final long serialVersionUID = 6651646187964397962L;

  public static final Icon VALID_ICON = Icons.getIcon("errorsOK");
  public static final Icon ERROR_ICON = Icons.getIcon("errorsFound");
  /**
   * Holds the loader thread that is running now, or null when none is. It is static, so it is
   * shared by every panel instance.
   */
  public static final AtomicReference<Thread> CURRENT_EXECUTING = new AtomicReference<Thread>();
  public static final String STATUS_KEY = "license.status.obj";
  
  /**
   * Every child of grid gets its constraints through gbl.setConstraints before grid.add, so this
   * layout and grid must stay paired.
   */
  private final GridBagLayout gbl = new GridBagLayout();
  private final JPanel grid = new JPanel(gbl);
  /**
   * Holds the activation link. The panel is reused across loads and emptied at the start of each
   * load.
   */
  private final JPanel rightPanel = new JPanel(new FlowLayout());

  /**
   * A value cell that also carries an icon; add_SwingSafe turns it into a JLabel with that icon.
   */
  private static class TextAndIcon {
    final String text;
    final Icon icon;
    public TextAndIcon(String t, Icon ico) {
      text = t;
      icon = ico;
    }
  }
  
  /**
   * Replaced on every refresh that does not come from the recheck timer. A pending recheck
   * compares its captured copy after sleeping, so a newer refresh ends older timer chains. It is
   * volatile because it is read from those threads.
   */
  private volatile String sessionUid = "";
  /**
   * Volatile because loader and recheck threads read it; each use copies it to a local first.
   */
  private volatile LicenseDataPanelController controller;
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);

  public void setController(LicenseDataPanelController controller) {
    this.controller = controller;
  }
  
  public LicenseDataPanelController getController() {
    return controller;
  }

  public LicenseDataPanel() {
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    refresh();
  }

  public void refresh() {
    _refresh(false);
  }

  /**
   * The flag is true only when the recheck timer calls this. The thread is always built but starts
   * only if the shared slot was empty, so a refresh during a running load is dropped, not queued.
   */
  private void _refresh(final boolean insideActivationTimer) {
    if (controller == null) {
      return; // nothing to ask before setController; the caller refreshes then
    }
    // Only one thread can be active at the time
    final Thread thethread = new Thread(new Runnable() {
      public void run() {
        loadLicenseData(insideActivationTimer);
      }
    }, "LicenseDataPanelThread");
    thethread.setDaemon(true);
    if (CURRENT_EXECUTING.compareAndSet(null, thethread)) {
      thethread.start();
    }
  }
  
  private void loadLicenseData(final boolean requestActivationStatus) {
    try {
      // Installs the progress view first. A false result ends the load here, and the finally block
      // still frees the shared slot.
      if (!SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
        public void run() {
          removeAll();
          setLayout(new BorderLayout());
          ImageIcon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
          JLabel indicator = new JLabel("Acquiring license data...", imgIcon, JLabel.CENTER);
          imgIcon.setImageObserver(indicator);
          add(indicator, BorderLayout.CENTER);
          revalidate();
          // grid and rightPanel are emptied because the result views add them back.
          grid.removeAll();
          rightPanel.removeAll();
          repaint();
        }
      })) {
        return;
      }

      final LicensingStatus status;

      try {
        if (!requestActivationStatus) {
          sessionUid = UUID.randomUUID().toString();
        }
        LicenseDataPanelController theController = controller;
        assert theController != null;
        status = theController.getLicensingStatusIfAllOk(requestActivationStatus);
        
        // A pending activation shows its message and the link, then returns without building the
        // grid. The only follow-up is the timer started below.
        if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
          log.debug("Detected pending state [" + status.getActivationStatus().getMessage()  + ']');
          setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage(), status.hasLicense());
          // The session id as of this load; the recheck acts only if it still matches after the
          // sleep.
          final String currentSession = sessionUid;
          Thread recheck = new Thread(new Runnable() {
            public void run() {
              try {
                Thread.sleep(60000);
              } catch (InterruptedException ex) {
                // Somebody interrupted us. End any work
                return;
              }
              if (currentSession.equals(sessionUid)) { // Still valid state
                log.debug("Process refreshing of the pendng state for license on the server for Timer");
                // Rechecks only while the parent is showing; otherwise the timer chain simply
                // ends.
                if (getParent() != null && getParent().isShowing()) {
                  // This goes through the shared slot like any refresh, so if another load is
                  // running, this recheck is dropped and no new timer is scheduled.
                  _refresh(true);
                }
              } else {
                log.debug("Detected change of session for license data panel so that pending timer will not be restarted");
              }
            }
          }, "JRPanelActivationStatusRechecker");
          recheck.setDaemon(true);
          recheck.start();
          return;
        }
      } catch (Exception ex) {
        log.error(ex);
        log.debug("Not a license pending state exception");
        setCenterAndActivateLabel_SwingSafe(ex.getMessage(), false);
        SwingUtils.safeSwingOperation(new Runnable() {
          public void run() {
            revalidate();
          }
        });
        return;
      }
      // Removes the progress label before the result components go in.
      safeRemoveAll();
      DateFormat dateFormat = SimpleDateFormat.getDateInstance();

      safeAdd(grid, BorderLayout.WEST);
      if (status.hasValidLicenseType()) {
        safeAdd(rightPanel, BorderLayout.EAST);
        safeAddToParent(rightPanel, makeActivateLabel(status.hasLicense()));

        String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
        String source = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());
        Calendar validTo = status.license.getValidUntil();
        int row = 0;
        // The first row has three outcomes: VALID; EXPIRED when validTo is earlier than now;
        // otherwise the status error text, or "NOT VALID" if there is no error.
        if (status.isValid()) {
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat("VALID")), VALID_ICON));
        } else if (validTo != null && validTo.before(new GregorianCalendar())) {
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat("EXPIRED")), ERROR_ICON));
        } else {
          row = add_SwingSafe(row, html(fat("License: ")), new TextAndIcon(html(fat(status.hasError() ? status.error : "NOT VALID")), ERROR_ICON));
        }
        row = add_SwingSafe(row, html(fat("License type: ")), type);
        row = add_SwingSafe(row, html(fat("License source: ")), source);
        String registered = status.license.getLicenseeName();
        if (registered != null) {
          row = add_SwingSafe(row, html(fat("Licensed to: ")), registered);
        }
        // Long.MIN_VALUE and Long.MAX_VALUE mean no real date, so no expiry row is added for them.
        if (validTo != null && validTo.getTimeInMillis() != Long.MIN_VALUE && validTo.getTimeInMillis() != Long.MAX_VALUE) {
          if (status.license.isOfflineLease()) {
            row = add_SwingSafe(row, html(fat("Offline seat expires: ")), dateFormat.format(validTo.getTime()));
          } else if (1 != status.license.getLicenseSource()) {
            row = add_SwingSafe(row, html(fat("Expires: ")), dateFormat.format(validTo.getTime()));
          }
        }
        // Must follow the last data row so the filler lands below every row.
        addEndRow_SwingSafe(row);

        // For license source 3, a LicServerPanel is added in the south region.
        if (status.license.getLicenseSource() == 3) {
          setBottomComponent_SwingSafe(new LicServerPanel(controller, status));
        }
      } else {
        SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
          public void run() {
            JPanel panel = new JPanel(new FlowLayout());
            if (status != null && status.hasError() && status.error != null) {
              panel.add(new JLabel(status.error));
            } else {
              panel.add(new JLabel("JRebel is not activated. "));
            }
            
            panel.add(makeActivateLabel(false));
            add(panel);
          }
        });
      }
      SwingUtils.safeSwingOperation(new Runnable() {
        public void run() {
          revalidate();
          doLayout();
          repaint();
        }
      });
    } finally {
      // Clears the slot only if this thread holds it, so a finishing loader cannot clear another
      // thread's claim.
      CURRENT_EXECUTING.compareAndSet(Thread.currentThread(), null);
    }
  }
  
  private void safeRemoveAll() {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        removeAll();
        revalidate();
        repaint();
      }
    });
  }

  private void safeAddToParent(final JComponent parent, final JComponent child) {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        parent.add(child);
      }
    });
  }
  private void safeAdd(final JComponent compo, final Object layout) {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        add(compo, layout);
      }
    });
  }

  /**
   * The click reads the controller at click time and does nothing if it is null. The argument 0 is
   * passed as is.
   */
  private JComponent makeActivateLabel(boolean alreadyActivated) {
    JHyperLabel result = new JHyperLabel(alreadyActivated ? "Change license" : "Activate now", new JHyperLabel.HyperLabelActionListener() {
      public void hyperlabelClicked(String action) {
        LicenseDataPanelController theController = controller;
        if (theController != null) {
          theController.doOpenActivationDialog(0);
        }
      }
    });
    result.setVerticalAlignment(JLabel.TOP);
    return result;
  }

  /**
   * Left or right alignment is the only option here; both wrap helpers align text to the top so
   * rows of different heights line up.
   */
  private static JComponent _wrap(String text, boolean alignLeft) {
    JLabel label = new JLabel(text);
    label.setVerticalAlignment(JLabel.TOP);

    label.setHorizontalAlignment(alignLeft ? JLabel.LEFT : JLabel.RIGHT);
    return label;
  }

  private JComponent _wrap(String text, Icon icon) {
    JLabel label = new JLabel(text);
    label.setVerticalAlignment(JLabel.TOP);
    label.setIcon(icon);
    return label;
  }

  /**
   * Replaces every child with a centered message and rightPanel on the east. rightPanel is not
   * emptied here, because each load has already emptied it.
   */
  private void setCenterAndActivateLabel_SwingSafe(final String text, final boolean hasLicense) {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        removeAll();
        add(_wrap(text, true), BorderLayout.CENTER);
        rightPanel.add(makeActivateLabel(hasLicense));
        add(rightPanel, BorderLayout.EAST);
        revalidate();
        repaint();
      }
    });
  }

  private void setBottomComponent_SwingSafe(final JComponent component) {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        add(component, BorderLayout.SOUTH);
        revalidate();
        repaint();
      }
    });
  }

  /**
   * The filler has weights 1,1 and fills BOTH, so it takes the leftover space and keeps the data
   * rows pressed to the top-left.
   */
  private void addEndRow_SwingSafe(final int row) {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, GridBagConstraints.REMAINDER, 1, 1d, 1d, GridBagConstraints.NORTHWEST,
                      GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
        JPanel p = new JPanel();
        gbl.setConstraints(p, c);
        grid.add(p);
      }
    });
  }

  /**
   * Places each object in row "row" and returns row + 1. For ("License type: ", "Floating"), the
   * label is anchored EAST with width 1, and the value is anchored WEST with width REMAINDER. A
   * single object is anchored EAST and still spans REMAINDER. Any type other than JComponent,
   * String or TextAndIcon throws IllegalArgumentException.
   */
  private int add_SwingSafe(final int row, final Object... objs) {
    SwingUtils.silentSafeSwingOperationBlocking(new Runnable() {
      public void run() {
        for (int x = 0; x < objs.length; x++) {
          Object obj = objs[x];
          JComponent component;
          if (obj instanceof JComponent) {
            component = (JComponent) obj;
          } else if (obj instanceof String) {
            component = _wrap((String) obj, true);
          } else if (obj instanceof TextAndIcon) {
            component = _wrap(((TextAndIcon) obj).text , ((TextAndIcon) obj).icon);
          } else {
            throw new IllegalArgumentException("Unsupported object " + obj);
          }
          int anchor = GridBagConstraints.CENTER;
          if (x == 0) {
            anchor = GridBagConstraints.EAST;
          }
          else if (x == objs.length - 1) {
            anchor = GridBagConstraints.WEST;
          }
          // Each cell has a 15-pixel left inset and fills horizontally; a vertical weight of 0
          // leaves extra height to the end-row filler.
          GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, row, x == objs.length - 1 ? GridBagConstraints.REMAINDER : 1, 1, 1d, 0d, anchor,
                      GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0);
          gbl.setConstraints(component, c);
          grid.add(component);
        }
      }
    });
    return row + 1;
  }
  
}
