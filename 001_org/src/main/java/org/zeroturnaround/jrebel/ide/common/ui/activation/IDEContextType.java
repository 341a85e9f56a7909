package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The host an activation panel or a licence notification runs in.
 */
public enum IDEContextType {
  ECLIPSE,
  MYECLIPSE,
  RAD,
  IDEA,
  NETBEANS,
  JDEVELOPER,
  STANDALONE
}
