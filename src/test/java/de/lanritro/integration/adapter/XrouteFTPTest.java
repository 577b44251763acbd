package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Hosts.document;
import static de.lanritro.integration.adapter.Hosts.remote;
import static de.lanritro.integration.adapter.Hosts.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.util.x4documents.X4Document;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XrouteFTPTest {
  @TempDir
  Path local;

  /** Runs one action through XrouteFTP in the folder dir of the served root. */
  static X4Document run(XrouteFTP adapter, String action, String dir, Object... more) throws Exception {
    Map<String, Object> params = Hosts.params("action", action, "host", "127.0.0.1", "port", String.valueOf(Hosts.servers().port("ftp")),
        "login", Hosts.USER, "password", Hosts.PASSWORD, "dir", dir, "delete", "false", "transfer_mode", "passive",
        "timeout", "10000", "input_type", "modules", "documentname", "");
    params.putAll(Hosts.params(more));
    params.values().removeIf(Objects::isNull);
    return adapter.execute(params);
  }

  @Test
  void sendWritesTheDocumentToTheRemoteName() throws Exception {
    Path remote = remote("send");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "send", "/send", "documentname", "a.xml", "input", document("<a/>"));
    assertEquals(1, adapter.getStatus());
    assertEquals("<a/>", Files.readString(remote.resolve("a.xml")));
  }

  @Test
  void sendWritesAListOfDocumentsEachToItsName() throws Exception {
    Path remote = remote("sendlist");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "send", "/sendlist", "documentname", "a.xml;b.xml", "input", List.of(document("<a/>"), document("<b/>")));
    assertEquals(1, adapter.getStatus());
    assertEquals("<a/>", Files.readString(remote.resolve("a.xml")));
    assertEquals("<b/>", Files.readString(remote.resolve("b.xml")));
  }

  @Test
  void sendInDirectoryModeUploadsTheMatchingFilesAndDeletesThem() throws Exception {
    Path remote = remote("senddir");
    Files.writeString(local.resolve("1.txt"), "one");
    Files.writeString(local.resolve("2.txt"), "two");
    Files.writeString(local.resolve("3.xml"), "three");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "send", "/senddir", "input_type", "directory", "lokalDir", local.toString(), "filter", "*.txt", "max", "*", "delete", "true");
    assertEquals(1, adapter.getStatus());
    assertEquals("one", Files.readString(remote.resolve("1.txt")));
    assertEquals("two", Files.readString(remote.resolve("2.txt")));
    assertFalse(Files.exists(remote.resolve("3.xml")));
    assertFalse(Files.exists(local.resolve("1.txt")));
    assertTrue(Files.exists(local.resolve("3.xml")));
  }

  @Test
  void appendAddsTheDocumentToTheRemoteFile() throws Exception {
    Path remote = remote("append", "log.txt");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "append", "/append", "documentname", "log.txt", "input", document("+more"));
    assertEquals(1, adapter.getStatus());
    assertEquals("content of log.txt+more", Files.readString(remote.resolve("log.txt")));
  }

  @Test
  void receiveReturnsTheRemoteFile() throws Exception {
    remote("receive", "a.xml");
    XrouteFTP adapter = new XrouteFTP();
    X4Document answer = run(adapter, "receive", "/receive", "documentname", "a.xml");
    assertEquals(1, adapter.getStatus());
    assertEquals("content of a.xml", text(answer));
  }

  @Test
  void receiveWithToXmlReturnsTheSummaryWithTheFile() throws Exception {
    remote("receivexml", "a.xml");
    XrouteFTP adapter = new XrouteFTP();
    String answer = text(run(adapter, "receive", "/receivexml", "documentname", "a.xml", "toXML", "true"));
    assertEquals(1, adapter.getStatus());
    assertTrue(answer.contains("<ftpResult><file name=\"a.xml\" size=\"16\""), answer);
    assertTrue(answer.contains("Y29udGVudCBvZiBhLnhtbA=="), answer);
  }

  @Test
  void receiveInDirectoryModeFetchesTheMatchingFilesAndDeletesThem() throws Exception {
    Path remote = remote("receivedir", "1.txt", "2.txt", "3.xml");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "receive", "/receivedir", "input_type", "directory", "lokalDir", local.toString(), "filter", "*.txt;1.*", "max", "*", "delete", "true");
    assertEquals(1, adapter.getStatus());
    assertEquals("content of 1.txt", Files.readString(local.resolve("1.txt")));
    assertEquals("content of 2.txt", Files.readString(local.resolve("2.txt")));
    assertFalse(Files.exists(remote.resolve("1.txt")));
    assertTrue(Files.exists(remote.resolve("3.xml")));
  }

  @Test
  void listReturnsTheFilesAndFolders() throws Exception {
    Files.createDirectories(remote("list", "a.xml", "b.txt").resolve("sub"));
    XrouteFTP adapter = new XrouteFTP();
    String answer = text(run(adapter, "list", "/list", "documentname", null, "input_type", null, "timeout", null));
    assertEquals(1, adapter.getStatus());
    assertTrue(answer.endsWith("<list><directory>sub</directory><file>a.xml</file><file>b.txt</file></list>"), answer);
  }

  @Test
  void deleteRemovesTheNamedFile() throws Exception {
    Path remote = remote("delete", "a.xml", "b.xml");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "delete", "/delete", "documentname", "a.xml");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("a.xml")));
    assertTrue(Files.exists(remote.resolve("b.xml")));
  }

  @Test
  void deleteByFilterRemovesTheMatchingFiles() throws Exception {
    Path remote = remote("deletefilter", "a.xml", "b.xml", "c.txt");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "delete", "/deletefilter", "filter", "*.xml;a.*", "max", "*");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("a.xml")));
    assertFalse(Files.exists(remote.resolve("b.xml")));
    assertTrue(Files.exists(remote.resolve("c.txt")));
  }

  @Test
  void mkdirCreatesTheFolder() throws Exception {
    Path remote = remote("mkdir");
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "mkdir", "/mkdir", "documentname", "new");
    assertEquals(1, adapter.getStatus());
    assertTrue(Files.isDirectory(remote.resolve("new")));
  }

  @Test
  void deldirRemovesTheFolder() throws Exception {
    Path remote = remote("deldir");
    Files.createDirectories(remote.resolve("old"));
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "deldir", "/deldir", "documentname", "old");
    assertEquals(1, adapter.getStatus());
    assertFalse(Files.exists(remote.resolve("old")));
  }

  @Test
  void renameMovesTheFilterToTheDocumentname() throws Exception {
    Path remote = remote("rename", "a.xml");
    XrouteFTP adapter = new XrouteFTP();
    assertNull(run(adapter, "rename", "/rename", "filter", "a.xml", "documentname", "b.xml"));
    assertEquals(1, adapter.getStatus());
    assertEquals("content of a.xml", Files.readString(remote.resolve("b.xml")));
    assertFalse(Files.exists(remote.resolve("a.xml")));
  }
}
