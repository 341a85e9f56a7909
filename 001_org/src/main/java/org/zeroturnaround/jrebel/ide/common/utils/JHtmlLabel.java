package org.zeroturnaround.jrebel.ide.common.utils;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A label that shows its text as HTML: plain text is escaped and wrapped, HTML is kept.
 */
public class JHtmlLabel extends JLabel {

  private static final long serialVersionUID = 1L;

  @Override
  public void setText(String text) {
    if (text != null && !text.trim().isEmpty() && !text.startsWith("<html>")) {
      text = HtmlUtils.html(StringEscapeUtils.escapeHtml4(text));
    }
    super.setText(text);
  }
}
