/*
 * Drives XrouteSFTP against the served SFTP root for send, receive, list, delete, mkdir, rmdir and
 * rename, and for login by private key. The static run helper builds the full parameter map each
 * call needs and is shared with XrouteSFTPErrorsTest. Each test seeds a remote folder through
 * Hosts, runs one action on a new adapter, expects status 1 and then reads the served folder on
 * disk to see the effect. Seeded remote files hold "content of " plus their name, which the
 * receive checks rely on.
 */
package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Hosts.document;
import static de.lanritro.integration.adapter.Hosts.remote;
import static de.lanritro.integration.adapter.Hosts.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.util.x4documents.X4Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XrouteSFTPTest {
  /**
   * Local folder for directory-mode transfers and key files; JUnit gives each test a fresh one.
   */
  @TempDir
  Path local;

  /** Runs one action through XrouteSFTP in the folder dir of the served root. */
  static X4Document run(XrouteSFTP adapter, String action, String dir, Object... more) throws Exception {
    // The defaults cover every key the adapter is given here: password login, one retry, a 10000
    // timeout, modules input type, no filter and no document name, with the port the shared
    // servers picked for sftp.
    Map<String, Object> params = Hosts.params("action", action, "host", "127.0.0.1", "port", String.valueOf(Hosts.servers().port("sftp")),
        "login", Hosts.USER, "password", Hosts.PASSWORD, "userid", "", "privatekey", "", "dir", dir, "delete", "false",
        "timeout", "10000", "max", "*", "retries", "1", "input_type", "modules", "lokalDir", "/", "filter", "", "documentname", "");
    // Pairs in more overwrite the defaults by key, e.g. "delete", "true" replaces "false".
    params.putAll(Hosts.params(more));
    // A null value in more removes the key entirely, so a test can run the adapter without that
    // parameter rather than with an empty one.
    params.values().removeIf(Objects::isNull);
    return adapter.execute(params);
  }

  @Test
  void sendWritesTheDocumentToTheRemoteName() throws Exception {
    Path remote = remote("ssend");
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "send", "/ssend", "documentname", "a.xml", "input", document("<a/>"));
    assertEquals(1, adapter.getStatus());
    assertEquals("<a/>", Files.readString(remote.resolve("a.xml")));
  }

  @Test
  void sendInDirectoryModeUploadsTheMatchingFiles() throws Exception {
    Path remote = remote("ssenddir");
    Files.writeString(local.resolve("1.txt"), "one");
    Files.writeString(local.resolve("2.xml"), "two");
    XrouteSFTP adapter = new XrouteSFTP();
    // Only 1.txt matches *.txt, so 2.xml stays local and must not reach the remote folder.
    run(adapter, "send", "/ssenddir", "input_type", "directory", "lokalDir", local.toString(), "filter", "*.txt");
    assertEquals(1, adapter.getStatus());
    assertEquals("one", Files.readString(remote.resolve("1.txt")));
    assertFalse(Files.exists(remote.resolve("2.xml")));
  }

  @Test
  void receiveReturnsTheRemoteFile() throws Exception {
    remote("sreceive", "a.xml");
    XrouteSFTP adapter = new XrouteSFTP();
    X4Document answer = run(adapter, "receive", "/sreceive", "documentname", "a.xml");
    assertEquals(1, adapter.getStatus());
    assertEquals("content of a.xml", text(answer));
  }

  @Test
  void receiveInDirectoryModeFetchesTheMatchingFilesAndDeletesThem() throws Exception {
    Path remote = remote("sreceivedir", "1.txt", "2.xml");
    XrouteSFTP adapter = new XrouteSFTP();
    // delete=true removes each fetched file from the server; 2.xml is not fetched and so survives.
    run(adapter, "receive", "/sreceivedir", "input_type", "directory", "lokalDir", local.toString(), "filter", "*.txt", "delete", "true");
    assertEquals(1, adapter.getStatus());
    assertEquals("content of 1.txt", Files.readString(local.resolve("1.txt")));
    assertFalse(Files.exists(remote.resolve("1.txt")));
    assertTrue(Files.exists(remote.resolve("2.xml")));
  }

  @Test
  void listReturnsTheFilesAndFolders() throws Exception {
    Files.createDirectories(remote("slist", "a.xml").resolve("sub"));
    XrouteSFTP adapter = new XrouteSFTP();
    // Every optional key is dropped, so list must work from action, host, port, login, password
    // and dir alone.
    String answer = text(run(adapter, "list", "/slist", "userid", null, "privatekey", null, "delete", null, "timeout", null, "max", null,
        "retries", null, "input_type", null, "lokalDir", null, "filter", null, "documentname", null));
    assertEquals(1, adapter.getStatus());
    // endsWith skips whatever the document puts before the list; in the expected order the folder
    // comes before the file.
    assertTrue(answer.endsWith("<list><directory>sub</directory><file>a.xml</file></list>"), answer);
  }

  @Test
  void deleteRemovesTheNamedFile() throws Exception {
    Path remote = remote("sdelete", "a.xml", "b.xml");
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "delete", "/sdelete", "documentname", "a.xml");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("a.xml")));
    assertTrue(Files.exists(remote.resolve("b.xml")));
  }

  @Test
  void deleteByFilterRemovesTheMatchingFiles() throws Exception {
    Path remote = remote("sdeletefilter", "a.xml", "b.xml", "c.txt");
    XrouteSFTP adapter = new XrouteSFTP();
    // With no document name the filter picks the files to delete: both .xml files go and c.txt
    // stays.
    run(adapter, "delete", "/sdeletefilter", "filter", "*.xml");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("a.xml")));
    assertFalse(Files.exists(remote.resolve("b.xml")));
    assertTrue(Files.exists(remote.resolve("c.txt")));
  }

  @Test
  void mkdirCreatesTheFolder() throws Exception {
    Path remote = remote("smkdir");
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "mkdir", "/smkdir", "documentname", "new");
    assertEquals(1, adapter.getStatus());
    assertTrue(Files.isDirectory(remote.resolve("new")));
  }

  @Test
  void rmdirRemovesAnEmptyFolder() throws Exception {
    Path remote = remote("srmdir");
    Files.createDirectories(remote.resolve("old"));
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "rmdir", "/srmdir", "documentname", "old");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("old")));
  }

  @Test
  void rmdirRecursiveRemovesAFolderWithFiles() throws Exception {
    Path remote = remote("srmdirr");
    // This fills srmdirr/old with two files, so the folder is not empty when rmdir runs.
    remote("srmdirr/old", "a.xml", "b.xml");
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "rmdir", "/srmdirr", "documentname", "old", "delete", "true");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("old")));
    remote("srmdirr/a/old", "a.xml");
    // The document name may also be a nested path below dir.
    run(adapter, "rmdir", "/srmdirr", "documentname", "a/old", "delete", "true");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("a/old")));
  }

  @Test
  void renameMovesTheFilterToTheDocumentname() throws Exception {
    Path remote = remote("srename", "a.xml");
    XrouteSFTP adapter = new XrouteSFTP();
    // For rename the filter names the source file and documentname the target.
    run(adapter, "rename", "/srename", "filter", "a.xml", "documentname", "b.xml");
    assertEquals(1, adapter.getStatus());
    assertEquals("content of a.xml", Files.readString(remote.resolve("b.xml")));
  }

  @Test
  void loginWithAPrivateKeyAtAUrl() throws Exception {
    remote("skeyurl", "a.xml");
    Path key = Hosts.authorizedKey(local);
    XrouteSFTP adapter = new XrouteSFTP();
    // An empty password leaves the key for login; the key is given as a file: URL and the user as
    // userid.
    String answer = text(run(adapter, "list", "/skeyurl", "password", "", "userid", Hosts.USER, "privatekey", key.toUri().toString()));
    assertEquals(1, adapter.getStatus());
    assertTrue(answer.endsWith("<list><file>a.xml</file></list>"), answer);
  }

  @Test
  void loginWithAPrivateKeyInTheRepository() throws Exception {
    remote("skeyrepo", "a.xml");
    Path key = Hosts.authorizedKey(local);
    Files.createDirectories(local.resolve("repository/someone"));
    Files.move(key, local.resolve("repository/someone/key.pem"));
    // The adapter finds key.pem under the repository folder in a subfolder named by userid, so the
    // key is moved to repository/someone before the run.
    System.setProperty("x4.repositoryDir", local.resolve("repository").toString());
    XrouteSFTP adapter = new XrouteSFTP();
    String answer = text(run(adapter, "list", "/skeyrepo", "password", "", "userid", "someone", "privatekey", "key.pem"));
    assertEquals(1, adapter.getStatus());
    assertTrue(answer.endsWith("<list><file>a.xml</file></list>"), answer);
  }
}
