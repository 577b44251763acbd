// Stand-in for the X4 server framework's error of an adapter operation.
package de.lanritro.integration.adapter.core;

public class AdapterExecutionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AdapterExecutionException(String message) {
    super(message);
  }
}
