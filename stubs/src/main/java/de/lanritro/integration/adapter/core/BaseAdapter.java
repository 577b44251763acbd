// Stand-in for the X4 server framework's base class of adapters that the server hands a project to.
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.project.ProjectExplorer;

public abstract class BaseAdapter {
  public abstract void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException;

  public abstract Object getConfigurationBean();
}
