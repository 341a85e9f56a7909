/*
 * STAND-IN (stubs/): JDeveloper's starter of a Java run: it asks every registered JavaOptionProvider for its options.
 */
package oracle.jdeveloper.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JStarter {

  private static final List<JavaOptionProvider> PROVIDERS = new CopyOnWriteArrayList<>();

  public static void addJavaOptionProvider(JavaOptionProvider provider) {
    PROVIDERS.add(provider);
  }

  /** @return the options of every registered provider for that process */
  public static List<String> getJavaOptions(JRunProcess process) {
    List<String> options = new ArrayList<>();
    for (JavaOptionProvider provider : PROVIDERS) {
      options.addAll(Arrays.asList(provider.getJavaOptions(process)));
    }
    return options;
  }
}
