/*
 * STAND-IN (stubs/): JDeveloper itself, which cannot run here. Ide holds what the add-in asks of the IDE
 * (toolbar, status bar, command ids, product, active project), and its main does the host's part and
 * no more: it reads META-INF/extension.xml from the class path, registers the extension and its actions
 * (a toolbar toggle each), creates each add-in and calls initialize(), and opens a small IDE window:
 * the toolbar, Preferences and Project Properties dialogs with the extension's pages, Run (a Java run)
 * and Run on WebLogic (the first click starts the server, later ones deploy to it), each printing the
 * java command line with the options of every JavaOptionProvider, a log pane and a status bar.
 *
 *   java oracle.ide.Ide [project folder]
 */
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ide.extension.Extension;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.config.Preferences;
import oracle.ide.controller.Command;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.log.LogManager;
import oracle.ide.model.Project;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TDialogLauncher;
import oracle.javatools.data.PropertyStorage;
import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Ide {

  private static final JToolBar TOOLBAR = new JToolBar();
  private static final StatusBar STATUS_BAR = new StatusBar();
  private static final Map<String, Integer> COMMANDS = new HashMap<>();
  private static volatile Project activeProject;
  private static boolean weblogicRunning;

  public static Container getToolbar() {
    return TOOLBAR;
  }

  public static StatusBar getStatusBar() {
    return STATUS_BAR;
  }

  /** @return the command id of a registered action, or null */
  public static Integer findCmdID(String actionId) {
    return COMMANDS.get(actionId);
  }

  public static String getProductID() {
    return "oracle.jdeveloper";
  }

  public static String getProductVersion() {
    return "12.2.1.4.0";
  }

  public static Project getActiveProject() {
    return activeProject;
  }

  public static void setActiveProject(Project project) {
    activeProject = project;
  }

  public static class StatusBar {

    private final JToolBar toolbar = new JToolBar();

    public JComponent getToolbar() {
      return toolbar;
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
      setActiveProject(new Project(new File(args[0])));
    }
    Element extension = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(Ide.class.getResource("/META-INF/extension.xml").toString()).getDocumentElement();
    ExtensionRegistry.getExtensionRegistry().add(extension.getAttribute("id"), new Extension(extension.getAttribute("version")));
    NodeList actions = extension.getElementsByTagName("action");
    for (int i = 0; i < actions.getLength(); i++) {
      Element action = (Element) actions.item(i);
      COMMANDS.put(action.getAttribute("id"), COMMANDS.size() + 1);
      TOOLBAR.add(new JToggleButton(new IdeAction(text(action, "label"), (Controller) create(text(action, "controller-class")),
          Class.forName(text(action, "command-class")).asSubclass(Command.class))));
    }
    Map<String, String> pages = new HashMap<>();
    NodeList pageNodes = extension.getElementsByTagName("page");
    for (int i = 0; i < pageNodes.getLength(); i++) {
      Element page = (Element) pageNodes.item(i);
      pages.put(page.getAttribute("parent-idref"), text(page, "traversable-class"));
    }
    SwingUtilities.invokeAndWait(() -> openWindow(pages));
    NodeList addins = extension.getElementsByTagName("addin");
    for (int i = 0; i < addins.getLength(); i++) {
      ((Addin) create(addins.item(i).getTextContent().trim())).initialize();
    }
  }

  private static void openWindow(Map<String, String> pages) {
    JFrame frame = new JFrame("JDeveloper (stand-in)" + (activeProject == null ? "" : " - " + activeProject.getShortLabel()));
    TOOLBAR.addSeparator();
    TOOLBAR.add(button("Preferences...", () -> {
      if (showPage(frame, "Preferences", pages.get("/preferences"), Preferences.getPreferences())) {
        Preferences.getPreferences().save();
      }
    }));
    TOOLBAR.add(button("Project Properties...", () -> showPage(frame, activeProject == null ? "Default Project Properties"
        : "Project Properties - " + activeProject.getShortLabel(), pages.get("/projectPreferences"),
        activeProject == null ? Preferences.getPreferences() : activeProject)));
    TOOLBAR.add(button("Run", () -> log("Run: java " + String.join(" ", JStarter.getJavaOptions(new JRunProcess(new JStarter(), false)))
        + (activeProject == null ? "" : " -cp " + activeProject.getOutputDirectory()))));
    TOOLBAR.add(button("Run on WebLogic", () -> {
      List<String> options = JStarter.getJavaOptions(new JRunProcess(new WlsStarter(), weblogicRunning));
      log((weblogicRunning ? "Deploy to the running WebLogic server, options: " : "Start WebLogic: java ")
          + String.join(" ", options) + (weblogicRunning ? "" : " weblogic.Server"));
      weblogicRunning = true;
    }));
    STATUS_BAR.toolbar.setFloatable(false);
    STATUS_BAR.toolbar.add(new javax.swing.JLabel(" "));
    frame.add(TOOLBAR, BorderLayout.NORTH);
    frame.add(new JScrollPane(LogManager.getLogManager().getMsgPage().getGUI()), BorderLayout.CENTER);
    frame.add(STATUS_BAR.toolbar, BorderLayout.SOUTH);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setSize(900, 500);
    frame.setVisible(true);
  }

  private static boolean showPage(JFrame frame, String title, String pageClass, PropertyStorage storage) throws Exception {
    return new TDialogLauncher(frame, title, (DefaultTraversablePanel) create(pageClass), storage).showDialog();
  }

  private interface Job {
    void run() throws Exception;
  }

  private static JButton button(String label, Job job) {
    JButton button = new JButton(label);
    button.addActionListener(e -> {
      try {
        job.run();
      }
      catch (Exception ex) {
        log(label + " failed: " + ex);
      }
    });
    return button;
  }

  private static void log(String message) {
    LogManager.getLogManager().getMsgPage().log(message + "\n");
  }

  private static String text(Element parent, String tag) {
    return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  private static Object create(String className) throws ReflectiveOperationException {
    Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }
}
