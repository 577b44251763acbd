// Stand-in for the FTP client library's FTPS client: hands the work on to commons-net's FTPSClient.
package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class SSLFTPClient extends FTPClient {
  private final SSLFTPCertificateStore rootCertificateStore = new SSLFTPCertificateStore();
  private boolean validateServer = true;
  private boolean implicitFTPS;

  /** Explicit FTPS connects in plain text and secures the connection in auth(). */
  private static final class Ftps extends FTPSClient {
    private boolean plain;

    Ftps(boolean implicit) {
      super("TLS", implicit);
      plain = !implicit;
    }

    @Override
    protected void execAUTH() throws IOException {
      if (!plain) {
        super.execAUTH();
      }
    }

    @Override
    protected void sslNegotiation() throws IOException {
      if (!plain) {
        super.sslNegotiation();
      }
    }

    void auth(String mechanism) throws IOException {
      setAuthValue(mechanism);
      plain = false;
      execAUTH();
      sslNegotiation();
    }
  }

  public SSLFTPCertificateStore getRootCertificateStore() {
    return rootCertificateStore;
  }

  public void setValidateServer(boolean validateServer) {
    this.validateServer = validateServer;
  }

  public void setImplicitFTPS(boolean implicitFTPS) {
    this.implicitFTPS = implicitFTPS;
  }

  @Override
  protected org.apache.commons.net.ftp.FTPClient createClient() throws IOException {
    if (isHttpProxy()) {
      throw new IOException("FTPS through an HTTP proxy is not supported");
    }
    Ftps ftps = new Ftps(implicitFTPS);
    try {
      if (validateServer) {
        ftps.setTrustManager(TrustManagerUtils.getDefaultTrustManager(rootCertificateStore.getKeyStore()));
      } else {
        ftps.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
      }
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    return ftps;
  }

  /**
   * Explicit FTPS: secures the connection with AUTH and this mechanism (TLS, SSL, TLS-C). Implicit FTPS,
   * already secured by connect(): P or C sets the protection of the data connections.
   */
  public void auth(String mechanism) throws IOException, FTPException {
    if (!implicitFTPS) {
      ((Ftps) ftp).auth(mechanism);
    }
    ((Ftps) ftp).execPBSZ(0);
    ((Ftps) ftp).execPROT(implicitFTPS && "C".equals(mechanism) ? "C" : "P");
  }
}
