// Stand-in for the X4 server framework's error for a parameter that is missing: the message is its name.
package de.lanritro.integration.adapter.exceptions;

public class MissingParameterException extends Exception {
  private static final long serialVersionUID = 1L;

  public MissingParameterException(String parameter) {
    super(parameter);
  }
}
