/*
 * Exercises FileTransferAdapter over the FTP, FTPS and SFTP test servers, running each operation
 * the way the server host does and checking the text that comes back. The run helper hands
 * Hosts.runBean the common connection values and the test's name=value pairs for the configuration
 * bean. On success the text ends in "status: OK"; the failures checked here start with "error: ".
 * Remote folders are seeded with Hosts.remote and checked on disk under Hosts.root.
 */
package de.lanritro.integration.adapter.ftpadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.Hosts;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTransferAdapterTest {
  @TempDir
  Path local;

  /** Runs an operation as X4Server does; name=value pairs go to the configuration bean. */
  private static String run(String protocol, String operation, String... namesAndValues) throws Exception {
    // FileTransferAdapter takes the user as "user"; the port is the shared server's port for the
    // given protocol.
    Map<String, String> common = Map.of("host", "127.0.0.1", "user", Hosts.USER, "password", Hosts.PASSWORD, "protocol", protocol,
        "port", String.valueOf(Hosts.servers().port(protocol)));
    // Pairs in namesAndValues win over common, as port=1 and password=wrong in mistakesAreReported
    // show.
    return Hosts.runBean(new FileTransferAdapter(), operation, common, namesAndValues);
  }

  private Path input(String text) throws Exception {
    // Each call makes a new temp file, so inputs written earlier in the same test stay intact.
    return Files.writeString(Files.createTempFile(local, "input", ".txt"), text);
  }

  @Test
  void listGivesTheEntriesMatchingTheNameFilter() throws Exception {
    // sub.txt is a folder, so the filter is applied to folder names too and b.xml is the only
    // entry left out.
    Files.createDirectories(Hosts.remote("fta-list", "a.txt", "b.xml").resolve("sub.txt"));
    String out = run("ftp", "List", "path=/fta-list", "nameFilter=*.txt");
    assertTrue(out.contains("<Name>a.txt</Name>"), out);
    // The match includes the newline and indentation so that Directory=true is tied to sub.txt's
    // own entry.
    assertTrue(out.contains("<Name>sub.txt</Name>\n        <Directory>true</Directory>"), out);
    assertFalse(out.contains("b.xml"), out);
    assertTrue(out.endsWith("status: OK\n"), out);
    // a path relative to the login folder, over a client of its own (the connect mode is part of its key)
    for (String protocol : new String[] {"sftp", "ftps"}) {
      out = run(protocol, "List", "path=fta-list", "nameFilter=*.txt", "connectMode=active");
      assertTrue(out.contains("<Name>a.txt</Name>") && out.endsWith("status: OK\n"), out);
    }
  }

  @Test
  void sendFileWritesTheInputToThePath() throws Exception {
    Hosts.remote("fta-send");
    String out = run("ftp", "Send File", "path=/fta-send/a.txt", "input=" + input("hello"));
    assertTrue(out.endsWith("status: OK\n"), out);
    assertEquals("hello", Files.readString(Hosts.root().resolve("fta-send/a.txt")));
  }

  @Test
  void appendFileAddsTheNewlineTheFormatAsks() throws Exception {
    Path folder = Hosts.remote("fta-append");
    Files.writeString(folder.resolve("a.txt"), "a");
    // Trace: "a" plus b with none gives "ab"; unix puts \n before c and windows puts \r\n before
    // d, so the newline goes in front of the appended text.
    run("ftp", "Append File", "path=/fta-append/a.txt", "addNewline=none", "input=" + input("b"));
    run("ftp", "Append File", "path=/fta-append/a.txt", "addNewline=unix", "input=" + input("c"));
    run("ftp", "Append File", "path=/fta-append/a.txt", "addNewline=windows", "input=" + input("d"));
    // Here auto puts \r\n in front of e; since this input ends in \n, the following unix append of
    // g adds no second newline.
    run("ftp", "Append File", "path=/fta-append/a.txt", "addNewline=auto", "input=" + input("e\r\nf\n"));
    run("ftp", "Append File", "path=/fta-append/a.txt", "addNewline=unix", "input=" + input("g"));
    assertEquals("ab\nc\r\nd\r\ne\r\nf\ng", Files.readString(folder.resolve("a.txt")));
    // A new file gets no leading newline, so new.txt holds just n.
    run("ftp", "Append File", "path=/fta-append/new.txt", "addNewline=unix", "input=" + input("n"));
    assertEquals("n", Files.readString(folder.resolve("new.txt")));
  }

  @Test
  void receiveFileAnswersWithTheFile() throws Exception {
    Hosts.remote("fta-receive", "a.txt");
    String out = run("ftp", "Receive File", "path=/fta-receive/a.txt");
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", out);
  }

  @Test
  void deleteFileRemovesThePath() throws Exception {
    Path folder = Hosts.remote("fta-delete", "a.txt");
    run("ftp", "Delete File", "path=/fta-delete/a.txt");
    assertFalse(Files.exists(folder.resolve("a.txt")));
  }

  @Test
  void moveRenamesThePathToTheTargetPath() throws Exception {
    Path folder = Hosts.remote("fta-move", "a.txt");
    run("ftp", "Move", "path=/fta-move/a.txt", "targetPath=/fta-move/b.txt");
    assertEquals("content of a.txt", Files.readString(folder.resolve("b.txt")));
    assertFalse(Files.exists(folder.resolve("a.txt")));
  }

  @Test
  void createFolderMakesThePath() throws Exception {
    run("ftp", "Create Folder", "path=/fta-created");
    assertTrue(Files.isDirectory(Hosts.root().resolve("fta-created")));
  }

  @Test
  void deleteFolderRemovesAnEmptyFolder() throws Exception {
    Files.createDirectories(Hosts.root().resolve("fta-emptied"));
    run("ftp", "Delete Folder", "path=/fta-emptied");
    assertFalse(Files.exists(Hosts.root().resolve("fta-emptied")));
  }

  @Test
  void activeModeTransfersData() throws Exception {
    Hosts.remote("fta-active", "a.txt");
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", run("ftp", "Receive File", "path=/fta-active/a.txt", "connectMode=active"));
  }

  @Test
  void ftpsSendsAndReceives() throws Exception {
    Hosts.remote("fta-ftps");
    run("ftps", "Send File", "path=/fta-ftps/a.txt", "input=" + input("secure"));
    assertEquals("answer:\nsecure\nstatus: OK\n", run("ftps", "Receive File", "path=/fta-ftps/a.txt"));
  }

  @Test
  void sftpSendsAndReceives() throws Exception {
    Hosts.remote("fta-sftp");
    run("sftp", "Send File", "path=/fta-sftp/a.txt", "input=" + input("secure"));
    assertEquals("answer:\nsecure\nstatus: OK\n", run("sftp", "Receive File", "path=/fta-sftp/a.txt"));
  }

  @Test
  void hostValidationAcceptsTheRightHostAndRefusesAWrongOne() throws Exception {
    Hosts.remote("fta-validated", "a.txt");
    String pem = Hosts.servers().certificatePem().toString();
    String knownHosts = Hosts.servers().knownHosts().toString();
    KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
    // The JDK's own trust store supplies a real certificate that is not the server's, for the FTPS
    // case that must fail.
    try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
      // A null password loads the store without an integrity check, which is enough to read a
      // certificate.
      jdk.load(in, null);
    }
    Path wrongPem = Files.writeString(local.resolve("wrong.pem"), "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder().encodeToString(jdk.getCertificate(jdk.aliases().nextElement()).getEncoded()) + "\n-----END CERTIFICATE-----\n");
    // A known_hosts line in the [host]:port form used for a non-default port, holding a key other
    // than the test server's.
    Path wrongHosts = Files.writeString(local.resolve("known_hosts"), "[127.0.0.1]:" + Hosts.servers().port("sftp")
        + " ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHvLHq5x0EkuIyvzvnh8J2uM9p5Dc0fByfUGZ7AnzV2h\n");
    // Each protocol reads its own file kind: a PEM certificate for FTPS and a known_hosts file for
    // SFTP.
    assertTrue(run("ftps", "List", "path=/fta-validated", "hostValidationEnabled=true", "hostValidationFile=" + pem).endsWith("status: OK\n"));
    assertTrue(run("sftp", "List", "path=/fta-validated", "hostValidationEnabled=true", "hostValidationFile=" + knownHosts).endsWith("status: OK\n"));
    assertTrue(run("ftps", "List", "path=/fta-validated", "hostValidationEnabled=true", "hostValidationFile=" + wrongPem)
        .startsWith("error: Could not establish connection: "));
    assertTrue(run("sftp", "List", "path=/fta-validated", "hostValidationEnabled=true", "hostValidationFile=" + wrongHosts)
        .startsWith("error: Could not establish connection: "));
  }

  @Test
  void hostValidationOffAcceptsAnyHost() throws Exception {
    Hosts.remote("fta-unvalidated", "a.txt");
    // With validation off no hosts file is given, and both protocols still connect.
    assertTrue(run("ftps", "List", "path=/fta-unvalidated", "hostValidationEnabled=false").endsWith("status: OK\n"));
    assertTrue(run("sftp", "List", "path=/fta-unvalidated", "hostValidationEnabled=false").endsWith("status: OK\n"));
  }

  @Test
  void mistakesAreReported() throws Exception {
    // 530 is the FTP reply for a failed login, and the server's code is carried into the message.
    assertTrue(run("ftp", "List", "path=/", "password=wrong").startsWith("error: Could not establish connection: 530"));
    // No test server listens on port 1, so the connect fails before any login.
    assertTrue(run("ftp", "List", "path=/", "port=1").startsWith("error: Could not establish connection: "));
    // A missing file fails inside the operation, not at connect, and the message names the
    // operation.
    assertTrue(run("ftp", "Receive File", "path=/fta-nothere.txt")
        .startsWith("error: There was an error trying to execute the 'Receive File' Operation: "));
  }
}
