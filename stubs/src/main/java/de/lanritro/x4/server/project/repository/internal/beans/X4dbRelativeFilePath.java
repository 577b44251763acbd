// Stand-in for the X4 server's repository path: a path relative to the repository folder.
package de.lanritro.x4.server.project.repository.internal.beans;

public class X4dbRelativeFilePath {
  private final String path;

  public X4dbRelativeFilePath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
