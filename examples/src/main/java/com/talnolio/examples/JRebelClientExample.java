package com.talnolio.examples;

import com.talnolio.config.gui.activation.JRebelClient;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.CommonStartup;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationServer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;

/**
 * Example: the JRebel client libraries driven from the command line, the way an IDE plugin drives them.
 * The agent jar is the system property <code>jrebel.jar</code>; the JRebel home is <code>rebel.base</code>, where
 * <code>jrebel-examples.log</code> is written.
 */
public class JRebelClientExample extends JRebelClientAdapter {

  private static final String USAGE = "commands:\n"
      + "  jar                         version, core and plug-ins of the agent jar\n"
      + "  status                      licence status\n"
      + "  activate-file <file>        activate with a licence file\n"
      + "  activate <key|url> [email]  activate with a key, a myJRebel token or a licence-server URL and e-mail\n"
      + "  trial [first last email phone company]   trial availability, then registration\n"
      + "  config [key=value ...]      show jrebel.properties options, or change them (saved at once)\n"
      + "  watch <seconds>             licence watcher: print the status changes it hears\n"
      + "  prefs [key[=value] ...]     read or write jrebel.prefs\n"
      + "  stats                       redeploy statistics\n"
      + "  ide <seconds> [url email]   IDE plug-in start: licence notifications and the notification server, printed;\n"
      + "                              with a licence-server URL and e-mail, an activation against it as well";

  public static void main(String[] args) throws Exception {
    instance = new JRebelClientExample();
    Log.standaloneInit(new File(JRebelCommon.getUserHomeDir(), "jrebel-examples.log"), Log.LogLevel.DEBUG);
    if (args.length == 0) {
      System.out.println(USAGE);
      return;
    }
    JRebelClient jrebel = new JRebelClient(new File(System.getProperty("jrebel.jar", "jrebel.jar")));
    JRebelLicensing licensing = jrebel.getLicensing();
    String command = args[0];
    if ("jar".equals(command)) {
      System.out.println("version " + jrebel.getVersionString() + " (" + jrebel.getFullVersionString() + "), griffin "
          + jrebel.isGriffin() + ", activation API " + jrebel.hasActivationAPI() + ", plug-ins " + jrebel.getPluginInfos().size());
    }
    else if ("status".equals(command)) {
      System.out.println(licensing.getLicensingStatus());
    }
    else if ("activate-file".equals(command) && args.length == 2) {
      print(licensing.activateLicenseFile(new File(args[1])));
    }
    else if ("activate".equals(command) && args.length >= 2) {
      print(licensing.activateLicenseToken(args[1], args.length > 2 ? args[2] : null));
    }
    else if ("trial".equals(command)) {
      System.out.println("trial registration available: " + licensing.isTrialRegistrationAvailable());
      if (args.length == 6) {
        print(licensing.registerTrial(new TrialRegistrationFormData(args[1], args[2], args[3], args[4], args[5], null)));
      }
    }
    else if ("config".equals(command)) {
      JRebelConfiguration conf = JRebelConfiguration.getDefault();
      for (int i = 1; i < args.length; i++) {
        String[] kv = args[i].split("=", 2);
        String value = kv.length > 1 ? kv[1] : "";
        if ("rebel.log".equals(kv[0])) {
          conf.rebelLog().setValue(value);
        }
        else if ("rebel.license.url".equals(kv[0])) {
          conf.licenseServerUrl().setValue(value);
        }
        else if ("rebel.license.email".equals(kv[0])) {
          conf.licenseServerEmail().setValue(value);
        }
        else {
          conf.addCustomProperty(kv[0], value);
        }
      }
      System.out.println("log level " + conf.logLevel().getValue() + ", log file " + conf.logFile().getValueOrDefault()
          + ", licence file " + conf.licenseFile().getValue() + ", licence server " + conf.licenseServerUrl().getValue()
          + " / " + conf.licenseServerEmail().getValue() + ", usage reporting " + conf.usageReportingEnabled().getValueOrDefault());
    }
    else if ("watch".equals(command) && args.length == 2) {
      Watcher.init(jrebel, Collections.<Watcher.Listener>singletonList(new Watcher.Listener() {
        public void licenseStatusChanged(LicensingStatus status) {
          System.out.println("licence status: " + status);
        }
      }));
      Thread.sleep(Long.parseLong(args[1]) * 1000);
      Watcher.dispose();
    }
    else if ("prefs".equals(command)) {
      Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      for (int i = 1; i < args.length; i++) {
        String[] kv = args[i].split("=", 2);
        if (kv.length > 1) {
          prefs.put(kv[0], kv[1]);
        }
        System.out.println(kv[0] + " = " + prefs.get(kv[0]));
      }
    }
    else if ("stats".equals(command)) {
      MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
      System.out.println("redeploys: last 30 days " + stats.getRedeployCountLast30Days() + ", last 365 days "
          + stats.getRedeployCountLast365Days() + ", total " + stats.getTotalRedeployCount());
    }
    else if ("ide".equals(command) && (args.length == 2 || args.length == 4)) {
      new ExampleStartup().start();
      LicenseNotifier.init(IDEContextType.JDEVELOPER, jrebel, CommonStartup.getLicenseChangeListeners());
      NotificationServer server = NotificationServer.getInstance();
      server.start();
      for (int i = 0; i < 50 && server.getNotificationUrl() == null; i++) {
        Thread.sleep(100);
      }
      System.out.println("notification server: " + server.getNotificationUrl());
      if (args.length == 4) {
        print(licensing.activateLicenseToken(args[2], args[3]));
      }
      Thread.sleep(Long.parseLong(args[1]) * 1000);
      server.stop();
      LicenseNotifier.dispose();
      Watcher.dispose();
      System.exit(0); // the notification server's executor thread outlives stop(), as in an IDE
    }
    else {
      System.out.println(USAGE);
    }
  }

  /** The start of an IDE plug-in, as a plug-in writes it: this adapter, IDE settings kept in jrebel.prefs, notifications printed. */
  static class ExampleStartup extends CommonStartup {

    protected void initJRebelClientAdapter() {
      instance = new JRebelClientExample();
    }

    protected IdeInstance createAndGetIdeInstance() {
      final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
      return new IdeInstance() {
        public Storage storage() {
          return new Storage() {
            public String getString(String key) {
              return prefs.get(key);
            }

            public void setString(String key, String value) {
              prefs.put(key, value);
            }
          };
        }
      };
    }

    protected void initJvmCache() {
    }

    protected UserNotificationRenderer getUserNotificationRenderer() {
      return new UserNotificationRenderer() {
        public void show(Notification notification) {
          System.out.println("notification [" + notification.getLevel() + "] " + notification.getTitle() + ": " + notification.getHtmlBody());
        }

        public void hide(Notification notification) {
          System.out.println("notification withdrawn: " + notification.getTitle());
        }
      };
    }
  }

  private static void print(Either<String, Licensing.SDKLicenseInfo> result) {
    System.out.println(result.isRight() ? "activated: " + result.getRight() : "refused: " + result.getLeft());
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration configuration) {
    configuration.save();
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings();
  }

  @Override
  public boolean openUrlInExternalBrowser(String url) {
    System.out.println("open in a browser: " + url);
    return true;
  }

  @Override
  public Calendar getTrialUntil() {
    return null;
  }

  @Override
  public Boolean hasTrialFootstep() {
    return null;
  }
}
