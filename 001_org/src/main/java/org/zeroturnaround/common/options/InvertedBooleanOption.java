package org.zeroturnaround.common.options;

/**
 * The negation of a boolean option: reads and writes go through to it.
 */
public class InvertedBooleanOption extends ComputedOption<Boolean, Boolean> {

  public InvertedBooleanOption(IOption<Boolean> option) {
    super(option);
  }

  @Override
  public Boolean apply(Boolean value) {
    return !value;
  }

  @Override
  public Boolean unapply(Boolean value) {
    return !value;
  }
}
