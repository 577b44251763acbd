package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Hosts.text;
import static de.lanritro.integration.adapter.XrouteSFTPTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class XrouteSFTPErrorsTest {
  @Test
  void anUnknownActionIsUnsupported() throws Exception {
    XrouteSFTP adapter = new XrouteSFTP();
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
  void aMissingRemoteFileHasTheNoFileStatus() throws Exception {
    Files.createDirectories(Hosts.root().resolve("sempty"));
    XrouteSFTP adapter = new XrouteSFTP();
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
