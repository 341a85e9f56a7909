package org.zeroturnaround.jrebel.client;

import java.io.File;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * The native agent libraries in the <code>lib</code> folder next to jrebel.jar:
 * <code>jrebel32.dll</code>/<code>jrebel64.dll</code> on Windows, <code>libjrebel32.so</code>/<code>libjrebel64.so</code>
 * on Linux and <code>libjrebel32.dylib</code>/<code>libjrebel64.dylib</code> on Mac OS X.
 */
public class JRebelNativeAgent {

  private final File lib;

  public JRebelNativeAgent(File lib) {
    this.lib = lib;
  }

  /** @return the library for this OS and the given word size, if the folder has it */
  public Maybe<File> agentLibForCurrentOS(boolean vm64bit) {
    String bits = vm64bit ? "64" : "32";
    String name;
    if (EnvironmentUtil.isWindows()) {
      name = "jrebel" + bits + ".dll";
    }
    else if (EnvironmentUtil.isMac()) {
      name = "libjrebel" + bits + ".dylib";
    }
    else if (EnvironmentUtil.isLinux()) {
      name = "libjrebel" + bits + ".so";
    }
    else {
      return Maybe.nothing();
    }
    File agentLib = new File(lib, name);
    return agentLib.isFile() ? Maybe.just(agentLib) : Maybe.<File>nothing();
  }
}
