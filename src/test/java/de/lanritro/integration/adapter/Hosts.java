package de.lanritro.integration.adapter;

import de.lanritro.integration.server.X4Server;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import servers.FileServers;

/** The file servers and X4Server's web container, started once for all tests. */
final class Hosts {
  static final String USER = "x4";
  static final String PASSWORD = "p&ss=w?rd";
  private static FileServers servers;

  private Hosts() {
  }

  static synchronized FileServers servers() throws Exception {
    if (servers == null) {
      Path work = Files.createTempDirectory("hosts");
      // below 32768: the adapters parse the port as a short
      int base = 20000 + 10 * ThreadLocalRandom.current().nextInt(1000);
      servers = FileServers.start(FileServers.settings("user=" + USER, "password=" + PASSWORD, "root=" + work.resolve("root"),
          "keys=" + work.resolve("keys"), "ftp=" + base, "ftps=" + (base + 1), "ftpsImplicit=" + (base + 2), "sftp=" + (base + 3)));
      X4Server.startWebContainer();
    }
    return servers;
  }

  static Path root() throws Exception {
    return servers().root();
  }

  static Map<String, Object> params(Object... namesAndValues) {
    Map<String, Object> params = new HashMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      params.put((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return params;
  }

  static X4Document document(String text) {
    return X4DocumentFactory.createX4Document(text, "UTF-8", null);
  }

  static String text(X4Document document) {
    return new String(document.getAsByteArray(), StandardCharsets.UTF_8);
  }
}
