// Stand-in for the X4 server's repository: files below the folder that the setting x4.repositoryDir names.
package de.lanritro.x4.server.project.repository;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public enum GlobalAccess {
  INSTANCE;

  public InputStream read(X4dbRelativeFilePath path) throws IOException {
    return Files.newInputStream(Paths.get(X4ConfigFactory.get().getValue("x4.repositoryDir"), path.getPath()));
  }
}
