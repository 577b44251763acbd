package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Hosts.text;
import static de.lanritro.integration.adapter.XrouteFTPTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class XrouteFTPErrorsTest {
  @Test
  void noActionIsAMissingParameter() {
    XrouteFTP adapter = new XrouteFTP();
    assertEquals("Missing parameter.", text(adapter.execute(Hosts.params("host", "127.0.0.1"))));
    assertEquals(-1, adapter.getStatus());
  }

  @Test
  void anUnknownActionIsUnsupported() throws Exception {
    XrouteFTP adapter = new XrouteFTP();
    assertEquals("Unsupported operation.", text(run(adapter, "copy", "/")));
    assertEquals(-1, adapter.getStatus());
  }

  @Test
  void refusedParameterValuesFail() throws Exception {
    XrouteFTP adapter = new XrouteFTP();
    run(adapter, "receive", "/", "documentname", "a.xml", "delete", "maybe");
    assertEquals(-1, adapter.getStatus());
    run(adapter, "list", "/", "transfer_mode", "fast");
    assertEquals(-1, adapter.getStatus());
  }

  @Test
  void aWebContainerUrlWithoutSchemeIsReachedOverHttp() throws Exception {
    Hosts.servers();
    String url = System.getProperty("x4.webContainerURL");
    System.setProperty("x4.webContainerURL", url.substring("http://".length()));
    try {
      XrouteFTP adapter = new XrouteFTP();
      run(adapter, "list", "/");
      assertEquals(1, adapter.getStatus());
    } finally {
      System.setProperty("x4.webContainerURL", url);
    }
  }

  @Test
  void aMissingRemoteFileHasTheNoFileStatus() throws Exception {
    Files.createDirectories(Hosts.root().resolve("empty"));
    XrouteFTP adapter = new XrouteFTP();
    assertNull(run(adapter, "receive", "/empty", "documentname", "nothere.xml"));
    assertEquals(0, adapter.getStatus());
  }
}
