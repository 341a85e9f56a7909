package org.zeroturnaround.jrebel.ide.common.nps;

/**
 * Told by the NPS dialog what the user did.
 */
public interface NPSListener {

  void onShow();

  void onCancel();

  /** @param score the chosen rating, 0 to 10 */
  void onSelected(int score);
}
