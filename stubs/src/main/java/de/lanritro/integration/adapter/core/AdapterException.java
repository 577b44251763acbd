// Stand-in for the X4 server framework's checked adapter error.
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
  private static final long serialVersionUID = 1L;
}
