/*
 * Checks how XrouteSFTP reports failures through getStatus: -1 for an unknown action, a wrong
 * password, a host missing from known hosts or a missing remote folder, and 0 when a receive finds
 * no file. Each test uses a fresh adapter and the run helper of XrouteSFTPTest, so the same
 * default parameters and served root apply.
 */
package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Hosts.text;
import static de.lanritro.integration.adapter.XrouteSFTPTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XrouteSFTPErrorsTest {
  @Test
  void anUnknownActionIsUnsupported() throws Exception {
    XrouteSFTP adapter = new XrouteSFTP();
    // Besides the -1 status, the unknown action still yields a document whose text names the
    // problem.
    assertEquals("Unsupported operation.", text(run(adapter, "copy", "/")));
    assertEquals(-1, adapter.getStatus());
  }

  @Test
  void aWrongPasswordFails() throws Exception {
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "list", "/", "password", "wrong");
    assertEquals(-1, adapter.getStatus());
  }

  @Test
  void aHostNotInTheKnownHostsIsRefused(@TempDir Path home) throws Exception {
    // The servers start before user.home moves, so only the adapter's lookup sees the empty
    // temporary home with no known hosts entry.
    Hosts.servers();
    String known = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    try {
      XrouteSFTP adapter = new XrouteSFTP();
      run(adapter, "list", "/");
      assertEquals(-1, adapter.getStatus());
    } finally {
      // user.home is JVM-wide; restoring it keeps later tests from connecting with an empty home.
      System.setProperty("user.home", known);
    }
  }

  @Test
  void aMissingFolderFailsAndLeavesTheLoginFolderAlone() throws Exception {
    // An empty folder name gives the login folder itself; the stray file there would be deleted if
    // the adapter kept working in it after the change into /snothere failed.
    Path root = Hosts.remote("", "sstray.xml");
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "delete", "/snothere", "documentname", "sstray.xml");
    assertEquals(-1, adapter.getStatus());
    assertTrue(Files.exists(root.resolve("sstray.xml")));
    // The same holds for mkdir: snew must not appear in the login folder.
    run(adapter, "mkdir", "/snothere", "documentname", "snew");
    assertEquals(-1, adapter.getStatus());
    assertFalse(Files.exists(root.resolve("snew")));
  }

  @Test
  void aMissingRemoteFileHasTheNoFileStatus() throws Exception {
    Files.createDirectories(Hosts.root().resolve("sempty"));
    XrouteSFTP adapter = new XrouteSFTP();
    // A missing file answers null with status 0, not -1, so a caller can tell nothing-to-fetch
    // from a failure.
    assertNull(run(adapter, "receive", "/sempty", "documentname", "nothere.xml"));
    assertEquals(0, adapter.getStatus());
  }

  @Test
  void directoryReceiveWithNoMatchHasTheNoFileStatus() throws Exception {
    Files.createDirectories(Hosts.root().resolve("sempty"));
    XrouteSFTP adapter = new XrouteSFTP();
    run(adapter, "receive", "/sempty", "input_type", "directory", "lokalDir", System.getProperty("java.io.tmpdir"), "filter", "*.none");
    assertEquals(0, adapter.getStatus());
  }
}
