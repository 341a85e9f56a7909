package org.zeroturnaround.javarebel.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

/** The agent's Spring bean and container items reach the preferences through the listeners MetricsStatisticsImpl registers. */
public class StatsListenersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void springBeansAndContainersAreKeptInPreferences() {
    MetricsStatisticsImpl stats = new MetricsStatisticsImpl(tmp.getRoot());
    stats.initStatsListeners();
    StatisticsCollector agent = StatisticsCollectorFactory.getInstance();

    agent.addItem("spring-metrics", "frameworks.spring-beans.count-singleton", "5");
    agent.addItem("spring-metrics", "frameworks.spring-beans.count-singleton", "3");
    agent.addItem("spring-metrics", "frameworks.spring-beans.count-singleton-reloaded", "2");
    agent.addItem("spring-metrics", "frameworks.spring-beans.count-singleton-reloaded", "2");
    agent.addItem("spring-metrics", "other.key", "1");
    agent.addItem("container-id", "container-inf", "TOMCAT@9.0");
    agent.addItem("container-id", "container-inf", "JETTY@10");
    agent.addItem("container-id", "container-inf", "TOMCAT@9.0");

    Preferences prefs = PreferencesFactory.getInstance(tmp.getRoot());
    Map<String, String> spring = SpringStatsListener.getSpringStats(prefs);
    assertEquals("5", spring.get("frameworks.spring-beans.count-singleton")); // the highest count seen
    assertEquals("4", spring.get("frameworks.spring-beans.count-singleton-reloaded")); // added up
    assertEquals(2, spring.size());
    SpringStatsListener.clearValues(prefs);
    assertTrue(SpringStatsListener.getSpringStats(prefs).isEmpty());

    assertEquals("TOMCAT 9.0|JETTY 10", prefs.get("used_containers"));
    assertArrayEquals(new String[][] {{"TOMCAT", "9.0"}, {"JETTY", "10"}}, stats.getUsedContainers());
  }
}
