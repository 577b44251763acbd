// Stand-in for the X4 server's configuration: the settings are system properties, set by X4Server.
package de.lanritro.integration.util.config;

public final class X4ConfigFactory {
  private static final X4ConfigFactory INSTANCE = new X4ConfigFactory();

  private X4ConfigFactory() {
  }

  public static X4ConfigFactory get() {
    return INSTANCE;
  }

  public String getValue(String key) {
    return System.getProperty(key);
  }
}
