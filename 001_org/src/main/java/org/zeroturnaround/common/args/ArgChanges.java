package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to a JVM command line: arguments to remove (matched by kind) and arguments to add.
 * Removals are applied before additions, whatever order they were recorded in.
 */
public class ArgChanges {

  private final List<Arg> added = new ArrayList<Arg>();
  private final List<Arg> removed = new ArrayList<Arg>();

  public ArgChanges add(Arg arg) {
    added.add(arg);
    return this;
  }

  public ArgChanges remove(Arg arg) {
    removed.add(arg);
    return this;
  }

  public ArgChanges merge(ArgChanges other) {
    added.addAll(other.added);
    removed.addAll(other.removed);
    return this;
  }

  /** @return the arguments with every removed kind taken out and the added ones appended */
  public List<String> applyTo(List<String> args) {
    List<String> result = new ArrayList<String>();
    for (String arg : args) {
      boolean keep = true;
      for (Arg r : removed) {
        keep &= !r.matches(arg);
      }
      if (keep) {
        result.add(arg);
      }
    }
    for (Arg a : added) {
      result.add(a.toString());
    }
    return result;
  }
}
