package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.args.Arg;

/**
 * The arguments of a launch configuration.
 */
public interface IArgStore {

  /** @return whether an argument of the kind is present, whatever its value */
  boolean contains(Arg arg);

  /** A store over the arguments of a command line. */
  class ListArgStore implements IArgStore {
    private final List<String> args;

    public ListArgStore(List<String> args) {
      this.args = args;
    }

    public boolean contains(Arg arg) {
      for (String a : args) {
        if (arg.matches(a)) {
          return true;
        }
      }
      return false;
    }
  }
}
