/*
 * Renders text as an HTML anchor inside a JLabel and makes it clickable. The mouse listener added
 * by the link constructor underlines the font on hover, restores the saved font on exit, and can
 * show the link as a tooltip. A click on a link that starts with "action:" passes the rest of the
 * link to each registered listener. Any other link is opened through SystemUtils on a background
 * daemon thread, after prepareLink appends the shared static extra parameter to http and https
 * links.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class JHyperLabel extends JLabel {

  private static final long serialVersionUID = 8577983576621838624L;
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JHyperLabel.class);
  
  public static interface HyperLabelActionListener {
    public void hyperlabelClicked(String action);
  }

  /**
   * Shared by every label and read at click time. When it is null or empty, links are opened
   * unchanged.
   */
  public static String EXTRA_REQUEST_PARAMETER = null;


  private final List<HyperLabelActionListener> labelActionListeners = new ArrayList<HyperLabelActionListener>();

  public JHyperLabel() {
    // A null link is replaced by setLink's default, so this label opens that default link when
    // clicked.
    this("", (String) null);
  }

  public JHyperLabel(String text, HyperLabelActionListener listener) {
    // The link "action:..." makes a click call each listener with the string "..."; the given
    // listener is added after the delegated constructor has run.
    this(text, "action:...");
    labelActionListeners.add(listener);
  }

  public void addHyperlabelActionListener(HyperLabelActionListener listener) {
    labelActionListeners.add(listener);
  }

  public void removeHyperlabelActionListener(HyperLabelActionListener listener) {
    labelActionListeners.remove(listener);
  }

  private volatile boolean showLinkAsHint;

  public void setShowLinkAsHint(boolean show) {
    // The tooltip is set at once only when turning the hint on. Turning it off leaves the current
    // tooltip until the next mouse enter clears it.
    showLinkAsHint = show;
    if (showLinkAsHint && link != null) {
      setToolTipText(link);
    }
  }

  public boolean isShowLinkAsHint() {
    return showLinkAsHint;
  }

  public JHyperLabel(String text, final String link) {
    // The text is HTML-escaped so characters such as '<' show literally instead of breaking the
    // anchor markup.
    super("<html><a href=\"#\">" + StringEscapeUtils.escapeHtml4(text) + "</a></html>");
    setLink(link);
    addMouseListener(new MouseAdapter() {
      private volatile Font oldFont;

      @Override
      public void mouseClicked(MouseEvent e) {
        processClick(e);
      }

      @Override
      public void mouseEntered(MouseEvent e) {
        // The cast holds because this listener is only ever added by this constructor, to a
        // JHyperLabel.
        final JHyperLabel compo = (JHyperLabel) e.getComponent();
        e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        if (compo.showLinkAsHint && compo.link != null) {
          compo.setToolTipText(compo.link);
        } else {
          compo.setToolTipText(null);
        }

        // Saved so mouseExited can put back the font without the underline.
        oldFont = compo.getFont();
        final Font f = oldFont;
        final Map attributes = f.getAttributes() == null ? new HashMap() : f.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        // The underlined font is derived and applied in a later event-queue task, followed by a
        // repaint.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            compo.setFont(f.deriveFont(attributes));
            compo.repaint();
          }
        });
      }

      @Override
      public void mouseExited(MouseEvent e) {
        final Component compo = e.getComponent();
        final Font f = oldFont;
        // Nothing is restored if no enter has recorded a font yet.
        if (f != null) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              compo.setFont(f);
              compo.repaint();
            }
          });
        }
      }
    });
  }
  
  // Appends EXTRA_REQUEST_PARAMETER to http(s) links only
  private String prepareLink(String link) {
    // Read once into a local so the null check and the appended value see the same value of the
    // static field.
    String extraParameter = EXTRA_REQUEST_PARAMETER;
    if (link == null || extraParameter == null || extraParameter.isEmpty()) {
      return link;
    }
    if (!link.startsWith("http:") && !link.startsWith("https:")) {
      return link;
    }
    // With extra "k=v": a link without '?' gets "?k=v", a link ending in '?' gets "k=v", and a
    // link already holding "?a=1" gets "&k=v".
    if (link.contains("?")) {
      if (link.endsWith("?")) {
        return link + extraParameter;
      } else {
        return link + '&' + extraParameter;  
      }
    } else {
      return link + '?' + extraParameter;
    }
  }

  private void processClick(MouseEvent e) {
    // An "action:" link never opens a browser. With no listeners, the click does nothing.
    if (link != null && link.startsWith("action:")) {
      String action = link.substring("action:".length());
      for (HyperLabelActionListener listener : labelActionListeners) {
        listener.hyperlabelClicked(action);
      }
    } else {
      final String preparedLink = prepareLink(link);
      // Opens on a daemon thread named JR_OpeningLink so the click handler returns at once and the
      // thread never keeps the JVM alive. Any exception is only logged.
      Thread thr = new Thread(new Runnable() {
        public void run() {
          try {
            SystemUtils.browseLink(preparedLink);
          } catch (Exception ex) {
            log.error(ex);
          }
        }
      }, "JR_OpeningLink");
      thr.setDaemon(true);
      thr.start();
    }
  }

  private volatile String link;

  public void setLink(String link) {
    // Null is replaced by a fixed default http link, so link is non-null after construction.
    this.link = link == null ? "http://www.vendor.example" : link;
  }

  public String getLink() {
    return link;
  }

}
