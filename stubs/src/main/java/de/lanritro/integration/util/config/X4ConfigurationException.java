// Stand-in for the X4 server's configuration error.
package de.lanritro.integration.util.config;

public class X4ConfigurationException extends RuntimeException {
  private static final long serialVersionUID = 1L;
}
