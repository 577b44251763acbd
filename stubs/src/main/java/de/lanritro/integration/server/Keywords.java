// Stand-in for the X4 server's keywords: the name of the server instance, the web context path.
package de.lanritro.integration.server;

public final class Keywords {
  public static final String INSTANCENAME = "x4";

  private Keywords() {
  }
}
