package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes metrics tasks after a delay. A task failing with an I/O error is rescheduled
 * until the configured retry count is exceeded, then dropped.
 */
public class MetricsExecutor implements Runnable {

  /**
   * Class logger.
   */
  private static final Logger log = LoggerFactory.getLogger("Metrics");

  /**
   * Active tasks.
   */
  private final DelayQueue<DelayedRunnable> queue = new DelayQueue<DelayedRunnable>();

  /**
   * Indicates that thread should be running.
   */
  private final AtomicBoolean run = new AtomicBoolean();

  /**
   * Current thread.
   */
  private volatile Thread active;

  // config
  private final int retryCount;

  private final long retryDelay;

  private final long initialExecutorDelay;

  /**
   * Constructs new messaging executor.
   * 
   * @param retryCount maximum number of retries to send a message
   * @param retryDelay milliseconds between retries
   */
  public MetricsExecutor(int retryCount, long retryDelay) {
    this(retryCount, retryDelay, Long.getLong("rebel.metrics.initial_executor_delay", 20 * 1000));
  }

  /**
   * @param retryCount maximum number of retries to send a message
   * @param retryDelay milliseconds between retries
   * @param initialExecutorDelay milliseconds to wait before running the first task
   */
  public MetricsExecutor(int retryCount, long retryDelay, long initialExecutorDelay) {
    this.retryCount = retryCount;
    this.retryDelay = retryDelay;
    this.initialExecutorDelay = initialExecutorDelay;
  }

  /**
   * Starts this executor in current execution context.
   */
  public void start() {
    if (!run.compareAndSet(false, true)) {
      log.warn("Invalid state, this executor is already running!", new RuntimeException());
      return;
    }
    active = new Thread(this);
    active.setName("rebel-messaging-executor-" + active.getId());
    active.setDaemon(true);
    active.start();
  }

  /**
   * Executes metrics sending process until stopped.
   */
  @Override
  public void run() {
    try {

      //If we start threads before we run the agent, we don't want it to execute immediately right after creation.
      Thread.sleep(initialExecutorDelay);
      while (run.get()) {

        if (Thread.interrupted()) {
          throw new InterruptedException();
        }

        runTask(queue.take());
      }
    } catch (InterruptedException ex) {
      log.info("Metrics thread interrupted");
      // restore interrupted flag
      Thread.currentThread().interrupt();
    } finally {
      run.set(false);
    }
  }

  /**
   * Runs supplied task and reschedule in case of error.
   * 
   * @param task
   */
  private void runTask(DelayedRunnable task) {
    try {
      task.getRunnable().run();
    } catch (Exception ex) {
      Throwable cause = ex.getCause();
      if (cause instanceof IOException) {
        log.error("Exception executing metrics task", cause);
        if (task.count < retryCount) {
          //reschedule
          task = new DelayedRunnable(task.getRunnable(), retryDelay, task.getCount() + 1);
          add(task);
        } else {
          log.error("Metrics message dropped, retry count " + retryCount + " exceeded.");
        }
      } else {
        log.error("Unexpected exception executing metrics task", ex);
      }
    }
  }

  /**
   * Stops this executor by interrupting its thread.
   */
  public void stop() {
    if (!run.compareAndSet(true, false)) {
      log.warn("Invalid state, this executor was not running!", new RuntimeException());
      return;
    }
    active.interrupt();

  }

  /**
   * Adds new runnable that is executed after specified delay.
   * 
   * @param runnable
   * @param delay
   */
  public void add(Runnable runnable, long delay) {
    add(new DelayedRunnable(runnable, delay, 0));
  }

  private void add(DelayedRunnable runnable) {
    queue.put(runnable);
  }

  private static class DelayedRunnable implements Delayed {

    /**
     * Start time.
     */
    private final long startTime;

    /**
     * Last retry count.
     */
    private final int count;

    /**
     * Task creation time.
     */
    private final long creationTime;

    /**
     * Runnable code.
     */
    private final Runnable runnable;

    /**
     * Constructs new delayed runnable instance with specified delay.
     * 
     * @param runnable
     * @param delayInMillis
     */
    DelayedRunnable(Runnable runnable, long delayInMillis, int count) {
      this.startTime = delayInMillis + System.currentTimeMillis();
      this.creationTime = System.currentTimeMillis();
      this.runnable = runnable;
      this.count = count;
    }

    int getCount() {
      return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(startTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    Runnable getRunnable() {
      return runnable;
    }

    public int compareTo(Delayed o) {
      if (startTime < ((DelayedRunnable) o).startTime) return -1;
      if (startTime > ((DelayedRunnable) o).startTime) return 1;
      return Long.valueOf(creationTime).compareTo(((DelayedRunnable) o).creationTime);
    }
  }
}
