// Stand-in for the X4 server framework's status of an adapter call.
package de.lanritro.integration.adapter.core;

/**
 * Starts OK; only setError or setTimeoutExceed change the state.
 */
public class Status {
  public enum State {
    OK, ERROR, TIMEOUT_EXCEED
  }

  private State state = State.OK;

  public State getStatus() {
    return state;
  }

  public boolean isOk() {
    return state == State.OK;
  }

  public boolean isError() {
    return state == State.ERROR;
  }

  public boolean isTimeoutExceed() {
    return state == State.TIMEOUT_EXCEED;
  }

  public void setError() {
    state = State.ERROR;
  }

  public void setTimeoutExceed() {
    state = State.TIMEOUT_EXCEED;
  }
}
