// Stand-in for the X4 server framework's adapter interface.
package de.lanritro.integration.adapter.core;

public interface Adapter {
  void init(Status status, long maximumWaitingTime) throws AdapterException;

  Object getConfigurationBean();

  void cleanup() throws AdapterException;
}
