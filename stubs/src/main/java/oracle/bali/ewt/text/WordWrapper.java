/*
 * STAND-IN (stubs/): JDeveloper's text wrapper that breaks lines between words.
 */
package oracle.bali.ewt.text;

public class WordWrapper {

  private static final WordWrapper WRAPPER = new WordWrapper();

  public static WordWrapper getTextWrapper() {
    return WRAPPER;
  }
}
