package org.zeroturnaround.jrebel.client;

/**
 * The command line interface of a JRebel core: the agent jar run by a given java executable.
 */
public class JRebelCoreInterface {

  private final String pathToJava;

  private final String pathToJar;

  public JRebelCoreInterface(String pathToJava, String pathToJar) {
    this.pathToJava = pathToJava;
    this.pathToJar = pathToJar;
  }

  @Override
  public String toString() {
    return pathToJava + " -jar " + pathToJar;
  }
}
