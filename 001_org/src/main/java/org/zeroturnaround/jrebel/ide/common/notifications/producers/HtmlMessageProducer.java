package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The title and HTML body of a notification.
 */
public class HtmlMessageProducer {

  private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private final String title;
  private final String htmlBody;

  public HtmlMessageProducer(String title, String htmlBody) {
    this.title = title;
    this.htmlBody = htmlBody;
  }

  /**
   * @param html a whole page: the title is taken from its <code>&lt;title&gt;</code>, the body from its <code>&lt;body&gt;</code>
   */
  public HtmlMessageProducer(String html) {
    Matcher title = TITLE.matcher(html);
    Matcher body = BODY.matcher(html);
    this.title = title.find() ? title.group(1) : "";
    this.htmlBody = body.find() ? body.group(1) : html;
  }

  public String getTitle() {
    return title;
  }

  public String getHtmlBody() {
    return htmlBody;
  }
}
