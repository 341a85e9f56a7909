/*
 * STAND-IN (stubs/): JDeveloper's log window: one message page, a text area that the stand-in host shows; each message
 * is also printed on stdout.
 */
package oracle.ide.log;

import javax.swing.JTextArea;

public class LogManager {

  private static final LogManager LOG_MANAGER = new LogManager();

  private final MsgPage msgPage = new MsgPage();

  public static LogManager getLogManager() {
    return LOG_MANAGER;
  }

  /** The stand-in's log pane is always shown. */
  public void showLog() {
  }

  public MsgPage getMsgPage() {
    return msgPage;
  }

  public static class MsgPage {

    private final JTextArea area = new JTextArea();

    public void log(String message) {
      System.out.print(message);
      area.append(message);
    }

    public JTextArea getGUI() {
      return area;
    }
  }
}
