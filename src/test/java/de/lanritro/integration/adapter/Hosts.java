package de.lanritro.integration.adapter;

import de.lanritro.integration.server.X4Server;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.sshd.common.config.keys.PublicKeyEntry;

import servers.FileServers;

/** The file servers and X4Server's web container, started once for all tests. */
public final class Hosts {
  public static final String USER = "x4";
  public static final String PASSWORD = "p&ss=w?rd";
  private static FileServers servers;

  private Hosts() {
  }

  public static synchronized FileServers servers() throws Exception {
    if (servers == null) {
      Path work = Files.createTempDirectory("hosts");
      // below 32768: the adapters parse the port as a short
      int base = 20000 + 10 * ThreadLocalRandom.current().nextInt(1000);
      servers = FileServers.start(FileServers.settings("user=" + USER, "password=" + PASSWORD, "root=" + work.resolve("root"),
          "keys=" + work.resolve("keys"), "ftp=" + base, "ftps=" + (base + 1), "ftpsImplicit=" + (base + 2), "sftp=" + (base + 3)));
      X4Server.startWebContainer();
      // XrouteSFTP admits the hosts of ~/.ssh/known_hosts only
      System.setProperty("user.home", work.toString());
      Files.copy(servers.knownHosts(), Files.createDirectories(work.resolve(".ssh")).resolve("known_hosts"));
    }
    return servers;
  }

  public static Path root() throws Exception {
    return servers().root();
  }

  /** Runs an operation of a bean adapter as X4Server does, name=value pairs to its configuration bean; gives what it prints. */
  public static String runBean(Object adapter, String operation, Map<String, String> common, String... namesAndValues) throws Exception {
    Map<String, List<String>> arguments = new HashMap<>();
    common.forEach((name, value) -> arguments.put(name, List.of(value)));
    for (String nameAndValue : namesAndValues) {
      int eq = nameAndValue.indexOf('=');
      arguments.put(nameAndValue.substring(0, eq), List.of(nameAndValue.substring(eq + 1)));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    X4Server.runBean(adapter, operation, arguments, new PrintStream(out, true, StandardCharsets.UTF_8));
    return out.toString(StandardCharsets.UTF_8);
  }

  /** A new RSA key allowed to log in over SFTP, written to dir as PKCS#1 PEM, the form j2ssh reads. */
  public static Path authorizedKey(Path dir) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    byte[] pkcs8 = pair.getPrivate().getEncoded();
    // a 2048-bit RSA PKCS#8 key holds its PKCS#1 form behind a 26-byte header
    String pem = "-----BEGIN RSA PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(Arrays.copyOfRange(pkcs8, 26, pkcs8.length))
        + "\n-----END RSA PRIVATE KEY-----\n";
    Files.writeString(servers().authorizedKeys(), PublicKeyEntry.toString(pair.getPublic()) + "\n");
    return Files.writeString(dir.resolve("key.pem"), pem);
  }

  /** A folder of the served root with files, each holding "content of" its name. */
  public static Path remote(String folder, String... files) throws Exception {
    Path path = Files.createDirectories(root().resolve(folder));
    for (String file : files) {
      Files.createDirectories(path.resolve(file).getParent());
      Files.writeString(path.resolve(file), "content of " + file);
    }
    return path;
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
