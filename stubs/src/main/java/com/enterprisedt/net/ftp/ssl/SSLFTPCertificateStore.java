// Stand-in for the FTP client library's store of trusted root certificates.
package com.enterprisedt.net.ftp.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

public class SSLFTPCertificateStore {
  private final KeyStore keyStore;

  SSLFTPCertificateStore() {
    try {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null, null);
    } catch (GeneralSecurityException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  KeyStore getKeyStore() {
    return keyStore;
  }

  /** Trusts the certificates that the JDK trusts. */
  public void importDefaultKeyStore() throws IOException {
    Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
    try (InputStream in = Files.newInputStream(cacerts)) {
      KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
      jdk.load(in, null);
      for (String alias : Collections.list(jdk.aliases())) {
        keyStore.setCertificateEntry("jdk-" + alias, jdk.getCertificate(alias));
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** Trusts the certificates in a PEM file. */
  public void importPEMFile(String file) throws IOException {
    try (InputStream in = Files.newInputStream(Paths.get(file))) {
      int i = 0;
      for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
        keyStore.setCertificateEntry(file + "#" + i++, certificate);
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
