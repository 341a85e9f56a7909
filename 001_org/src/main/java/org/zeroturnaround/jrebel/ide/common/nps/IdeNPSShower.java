/*
 * Runs a one-time survey prompt that asks the user for a 0–10 score and reports it. The single
 * shower is registered with NPSStartup, optionally after a Swing timer delay. NPSStartup then
 * calls showNotification, which waits on a second Swing timer. It asks the Controller whether it
 * may show, retries every minute while refused, and otherwise has the Controller display the form.
 * Listener callbacks report display, cancel and the chosen score back to NPSStartup. The score is
 * sent through NPSSender, together with the IDE name and the digits of the plugin version.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import com.talnolio.jrebel.ide.common.CoreType;
import com.talnolio.jrebel.ide.common.IDEType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSSender;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeNPSShower implements NPSStartup.NPSShower {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNPSShower.class);

    /**
     * Holds the first shower passed to init; later init calls leave it unchanged, and getInstance
     * returns null until init has run once.
     */
    private static final AtomicReference<IdeNPSShower> INSTANCE = new AtomicReference<IdeNPSShower>();
    private final Controller controller;

    /**
     * A match is either one optional character followed by a digit run (captured in group 1), or a
     * run of non-digits (group 1 stays null).
     */
    private static final Pattern VERSION = Pattern.compile("(?:.?([\\d]+))|([\\D]+)");

    /**
     * Wait used when the controller refuses to show: 60 * 1000 = 60000 ms.
     */
    private static final int RETRY_DELAY_IN_MS = 60 * 1000;

    /**
     * Only the first call takes effect; synchronized together with compareAndSet keeps two callers
     * from both registering a shower. A positive delay defers registration to a one-shot Swing
     * timer, which fires on the event dispatch thread; zero or a negative value registers on the
     * calling thread.
     */
    public static synchronized void init(int extraDelayInMilliseconds,
            Controller controller)
    {
        final IdeNPSShower shower = new IdeNPSShower(controller);

        // A rejected call still builds a shower, which is then simply dropped.
        if (INSTANCE.compareAndSet(null, shower)) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    NPSStartup.init(shower);
                    log.info("NPS Shower instance has been inited");
                }
            };

            if (extraDelayInMilliseconds > 0) {
                Timer timer = new Timer(extraDelayInMilliseconds, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        task.run();
                    }
                });
                timer.setRepeats(false);
                timer.start();
            }
            else {
                task.run();
            }

        }
        else {
            log.warn("Detected attempt to re-init NPS Shower!");
        }
    }

    private IdeNPSShower(Controller controller) {
        this.controller = controller;
    }

    public static IdeNPSShower getInstance() {
        return INSTANCE.get();
    }

    /**
     * The long delay is narrowed to an int for the Swing timer. Each call, including every retry,
     * starts its own one-shot timer.
     */
    @Override
    public void showNotification(long showAfterMilliseconds) {
        log.info("Request to show NPS in " + showAfterMilliseconds + "ms");

        // Use timer from Swing to handle awt-events <-> UI updates properly
        Timer timer = new Timer(
            (int) showAfterMilliseconds, new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    log.info("Creating NPS");

                    // While canShow returns false, this reschedules itself every RETRY_DELAY_IN_MS
                    // with no limit on attempts.
                    if (!IdeNPSShower.this.controller.canShow()) {
                        log.info("Cannot show NPS, rescheduling showing");
                        showNotification(RETRY_DELAY_IN_MS);
                        return;
                    }

                    IdeNPSShower.this.controller.doShow(new NPSListener() {
                        @Override
                        public void onShow() {
                            log.info("NPS form is shown");
                            NPSStartup.onNotificationDisplayed();
                        }

                        @Override
                        public void onCancel() {
                            log.info("NPS form canceled by user");
                            NPSStartup.onNotificationClosed();
                        }

                        @Override
                        public void onSelected(int score) {
                            log.info("Selected NPS score : " + score);

                            // The finally block reports the form as closed even if building or
                            // sending the report throws. In that case the "sent" log line below is
                            // skipped.
                            try {
                                new NPSSender(IdeNPSShower.this.controller.getIDEType(),
                                    IdeNPSShower.this.controller.getCoreType()).report(score,
                                    IdeNPSShower.this.controller.getActiveRemoteServerCount(),
                                    IdeNPSShower.this.controller.getIDEType().name().toLowerCase(
                                        Locale.ENGLISH) + extractVersion());
                            }
                            finally {
                                NPSStartup.onNotificationClosed();
                            }

                            log.info("NPS score has been sent");
                        }
                    });
                }
            });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Joins the digit runs from the start of the trimmed version and stops at the first run of
     * non-digits. Example: "1.2.3-beta" yields "1" (no prefix), then "2" after ".", then "3" after
     * "."; "-beta" matches the non-digit branch, so the result is "123". A null or empty version
     * gives "".
     */
    private String extractVersion() {
        final String text = controller.getPluginVersion();
        if (text == null || text.isEmpty()) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();
        final Matcher matcher = VERSION.matcher(text.trim());
        while (matcher.find()) {
            final String num = matcher.group(1);
            // A null group 1 means the non-digit branch matched, so nothing after that point is
            // used.
            if (num == null) {
                break;
            }
            buffer.append(num);
        }
        final String result = buffer.toString();
        log.info("Prepared NPS infix : " + result + " (from " + text + ")");
        return result;
    }

    /**
     * Supplies the IDE-specific data and the UI for the survey. doShow must call back the listener
     * methods onShow, onCancel or onSelected. canShow is checked on each timer firing before
     * doShow.
     */
    public interface Controller {
        String getPluginVersion();

        int getActiveRemoteServerCount();

        IDEType getIDEType();

        CoreType getCoreType();

        void doShow(NPSListener listener);

        boolean canShow();
    }
}
