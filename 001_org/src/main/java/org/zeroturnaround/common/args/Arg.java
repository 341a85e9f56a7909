package org.zeroturnaround.common.args;

import java.util.Locale;

/**
 * A JVM argument: a fixed key (e.g. <code>-javaagent:</code> or <code>-Dname=</code>) followed by a value.
 * Arguments match by kind only, so an argument with any value finds the ones of the same kind: those with
 * the same key and, if the kind has a mark, the mark somewhere in them (e.g. only the JRebel agent among all agents).
 */
public class Arg {

  private final String key;
  private final String value;
  private final String mark;

  public Arg(String key, String value) {
    this(key, value, null);
  }

  public Arg(String key, String value, String mark) {
    this.key = key;
    this.value = value;
    this.mark = mark;
  }

  /** @return whether the command line argument is of this kind */
  public boolean matches(String arg) {
    return arg.startsWith(key) && (mark == null || arg.toLowerCase(Locale.ENGLISH).contains(mark));
  }

  @Override
  public String toString() {
    return key + value;
  }
}
