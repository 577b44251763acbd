package de.lanritro.integration.adapter.ftpadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.X4Server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.FileServers;

class FileTransferAdapterTest {
  private static FileServers servers;
  private static Path root;

  @TempDir
  Path local;

  @BeforeAll
  static void startServers(@TempDir Path work) throws Exception {
    int base = 20000 + 10 * ThreadLocalRandom.current().nextInt(1000);
    servers = FileServers.start(FileServers.settings("root=" + work.resolve("root"), "keys=" + work.resolve("keys"), "ftp=" + base,
        "ftps=" + (base + 1), "ftpsImplicit=" + (base + 2), "sftp=" + (base + 3)));
    root = servers.root();
  }

  @AfterAll
  static void stopServers() throws Exception {
    servers.close();
  }

  /** Runs an operation as X4Server does; name=value pairs go to the configuration bean. */
  private static String run(String protocol, String operation, String... namesAndValues) throws Exception {
    Map<String, List<String>> arguments = new HashMap<>();
    arguments.put("host", List.of("127.0.0.1"));
    arguments.put("user", List.of("x4"));
    arguments.put("password", List.of("secret"));
    arguments.put("protocol", List.of(protocol));
    arguments.put("port", List.of(String.valueOf(servers.port(protocol))));
    for (String nameAndValue : namesAndValues) {
      int eq = nameAndValue.indexOf('=');
      arguments.put(nameAndValue.substring(0, eq), new ArrayList<>(List.of(nameAndValue.substring(eq + 1))));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    X4Server.runBean(new FileTransferAdapter(), operation, arguments, new PrintStream(out, true, StandardCharsets.UTF_8));
    return out.toString(StandardCharsets.UTF_8);
  }

  private Path input(String text) throws Exception {
    return Files.writeString(Files.createTempFile(local, "input", ".txt"), text);
  }

  private static Path remote(String folder, String... files) throws Exception {
    Path path = Files.createDirectories(root.resolve(folder));
    for (String file : files) {
      Files.writeString(path.resolve(file), "content of " + file);
    }
    return path;
  }

  @Test
  void listGivesTheEntriesMatchingTheNameFilter() throws Exception {
    Files.createDirectories(remote("list", "a.txt", "b.xml").resolve("sub.txt"));
    String out = run("ftp", "List", "path=/list", "nameFilter=*.txt");
    assertTrue(out.contains("<Name>a.txt</Name>"), out);
    assertTrue(out.contains("<Name>sub.txt</Name>\n        <Directory>true</Directory>"), out);
    assertFalse(out.contains("b.xml"), out);
    assertTrue(out.endsWith("status: OK\n"), out);
  }

  @Test
  void sendFileWritesTheInputToThePath() throws Exception {
    remote("send");
    String out = run("ftp", "Send File", "path=/send/a.txt", "input=" + input("hello"));
    assertTrue(out.endsWith("status: OK\n"), out);
    assertEquals("hello", Files.readString(root.resolve("send/a.txt")));
  }

  @Test
  void appendFileAddsTheNewlineTheFormatAsks() throws Exception {
    Path folder = remote("append");
    Files.writeString(folder.resolve("a.txt"), "a");
    run("ftp", "Append File", "path=/append/a.txt", "addNewline=none", "input=" + input("b"));
    run("ftp", "Append File", "path=/append/a.txt", "addNewline=unix", "input=" + input("c"));
    run("ftp", "Append File", "path=/append/a.txt", "addNewline=windows", "input=" + input("d"));
    run("ftp", "Append File", "path=/append/a.txt", "addNewline=auto", "input=" + input("e\r\nf\n"));
    run("ftp", "Append File", "path=/append/a.txt", "addNewline=unix", "input=" + input("g"));
    assertEquals("ab\nc\r\nd\r\ne\r\nf\ng", Files.readString(folder.resolve("a.txt")));
  }

  @Test
  void receiveFileAnswersWithTheFile() throws Exception {
    remote("receive", "a.txt");
    String out = run("ftp", "Receive File", "path=/receive/a.txt");
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", out);
  }

  @Test
  void deleteFileRemovesThePath() throws Exception {
    Path folder = remote("delete", "a.txt");
    run("ftp", "Delete File", "path=/delete/a.txt");
    assertFalse(Files.exists(folder.resolve("a.txt")));
  }

  @Test
  void moveRenamesThePathToTheTargetPath() throws Exception {
    Path folder = remote("move", "a.txt");
    run("ftp", "Move", "path=/move/a.txt", "targetPath=/move/b.txt");
    assertEquals("content of a.txt", Files.readString(folder.resolve("b.txt")));
    assertFalse(Files.exists(folder.resolve("a.txt")));
  }

  @Test
  void createFolderMakesThePath() throws Exception {
    run("ftp", "Create Folder", "path=/created");
    assertTrue(Files.isDirectory(root.resolve("created")));
  }

  @Test
  void deleteFolderRemovesAnEmptyFolder() throws Exception {
    Files.createDirectories(root.resolve("emptied"));
    run("ftp", "Delete Folder", "path=/emptied");
    assertFalse(Files.exists(root.resolve("emptied")));
  }

  @Test
  void activeModeTransfersData() throws Exception {
    remote("active", "a.txt");
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", run("ftp", "Receive File", "path=/active/a.txt", "connectMode=active"));
  }

  @Test
  void ftpsSendsAndReceives() throws Exception {
    remote("ftps");
    run("ftps", "Send File", "path=/ftps/a.txt", "input=" + input("secure"));
    assertEquals("answer:\nsecure\nstatus: OK\n", run("ftps", "Receive File", "path=/ftps/a.txt"));
  }

  @Test
  void sftpSendsAndReceives() throws Exception {
    remote("sftp");
    run("sftp", "Send File", "path=/sftp/a.txt", "input=" + input("secure"));
    assertEquals("answer:\nsecure\nstatus: OK\n", run("sftp", "Receive File", "path=/sftp/a.txt"));
  }

  @Test
  void hostValidationAcceptsTheRightHostAndRefusesAWrongOne() throws Exception {
    remote("validated", "a.txt");
    String pem = servers.certificatePem().toString();
    String knownHosts = servers.knownHosts().toString();
    KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
      jdk.load(in, null);
    }
    Path wrongPem = Files.writeString(local.resolve("wrong.pem"), "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder().encodeToString(jdk.getCertificate(jdk.aliases().nextElement()).getEncoded()) + "\n-----END CERTIFICATE-----\n");
    Path wrongHosts = Files.writeString(local.resolve("known_hosts"), "[127.0.0.1]:" + servers.port("sftp")
        + " ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHvLHq5x0EkuIyvzvnh8J2uM9p5Dc0fByfUGZ7AnzV2h\n");
    assertTrue(run("ftps", "List", "path=/validated", "hostValidationEnabled=true", "hostValidationFile=" + pem).endsWith("status: OK\n"));
    assertTrue(run("sftp", "List", "path=/validated", "hostValidationEnabled=true", "hostValidationFile=" + knownHosts).endsWith("status: OK\n"));
    assertTrue(run("ftps", "List", "path=/validated", "hostValidationEnabled=true", "hostValidationFile=" + wrongPem)
        .startsWith("error: Could not establish connection: "));
    assertTrue(run("sftp", "List", "path=/validated", "hostValidationEnabled=true", "hostValidationFile=" + wrongHosts)
        .startsWith("error: Could not establish connection: "));
  }

  @Test
  void hostValidationOffAcceptsAnyHost() throws Exception {
    remote("unvalidated", "a.txt");
    assertTrue(run("ftps", "List", "path=/unvalidated", "hostValidationEnabled=false").endsWith("status: OK\n"));
    assertTrue(run("sftp", "List", "path=/unvalidated", "hostValidationEnabled=false").endsWith("status: OK\n"));
  }

  @Test
  void mistakesAreReported() throws Exception {
    assertTrue(run("ftp", "List", "path=/", "password=wrong").startsWith("error: Could not establish connection: 530"));
    assertTrue(run("ftp", "List", "path=/", "port=1").startsWith("error: Could not establish connection: "));
    assertTrue(run("ftp", "Receive File", "path=/nothere.txt")
        .startsWith("error: There was an error trying to execute the 'Receive File' Operation: "));
  }
}
