// Stand-in for the FTP client library's FTP client: hands the work on to commons-net.
package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.pro.ProFTPClientBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.ParseException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient extends ProFTPClientBase {
  protected org.apache.commons.net.ftp.FTPClient ftp;
  private String remoteHost;
  private int remotePort = 21;
  private FTPConnectMode connectMode = FTPConnectMode.PASV;
  private int fileType = FTP.BINARY_FILE_TYPE;
  private int timeout;
  private String controlEncoding;
  private String proxyType;
  private InetSocketAddress proxyAddress;
  private String proxyUser;
  private String proxyPassword;
  private String publicAddress;

  protected boolean isHttpProxy() {
    return "HTTP".equalsIgnoreCase(proxyType);
  }

  /** The commons-net client that connect() opens. */
  protected org.apache.commons.net.ftp.FTPClient createClient() throws IOException {
    if (isHttpProxy()) {
      return new FTPHTTPClient(proxyAddress.getHostString(), proxyAddress.getPort(), proxyUser, proxyPassword);
    }
    return new org.apache.commons.net.ftp.FTPClient();
  }

  @Override
  public void setRemoteHost(String host) {
    this.remoteHost = host;
  }

  @Override
  public void setRemotePort(int port) {
    this.remotePort = port;
  }

  public void setConnectMode(FTPConnectMode mode) {
    this.connectMode = mode;
  }

  @Override
  public void setTimeout(int millis) {
    this.timeout = millis;
  }

  @Override
  public void setType(FTPTransferType type) throws IOException, FTPException {
    fileType = type == FTPTransferType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
    if (ftp != null && ftp.isConnected()) {
      check(ftp.setFileType(fileType));
    }
  }

  @Override
  public void setControlEncoding(String encoding) {
    this.controlEncoding = encoding;
  }

  @Override
  public void setProxySettings(String type, String host, int port, String user, String password, String publicAddress) {
    this.proxyType = type;
    this.proxyAddress = InetSocketAddress.createUnresolved(host, port);
    this.proxyUser = user;
    this.proxyPassword = password;
    this.publicAddress = publicAddress;
  }

  @Override
  public void connect() throws IOException, FTPException {
    ftp = createClient();
    if (controlEncoding != null) {
      ftp.setControlEncoding(controlEncoding);
    }
    if (proxyType != null && proxyType.toUpperCase().startsWith("SOCKS")) {
      ftp.setProxy(new Proxy(Proxy.Type.SOCKS, proxyAddress));
    }
    if (publicAddress != null && !publicAddress.isEmpty()) {
      ftp.setActiveExternalIPAddress(publicAddress);
    }
    if (timeout > 0) {
      ftp.setConnectTimeout(timeout);
      ftp.setDefaultTimeout(timeout);
      ftp.setDataTimeout(Duration.ofMillis(timeout));
    }
    ftp.connect(remoteHost, remotePort);
    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
      String reply = ftp.getReplyString();
      ftp.disconnect();
      throw new FTPException(reply.trim());
    }
    if (connectMode == FTPConnectMode.ACTIVE) {
      ftp.enterLocalActiveMode();
    } else {
      ftp.enterLocalPassiveMode();
    }
  }

  public void login(String user, String password) throws IOException, FTPException {
    check(ftp.login(user, password));
    check(ftp.setFileType(fileType));
  }

  /** Sends a raw command; fails unless the server's reply is positive. */
  public String quote(String command) throws IOException, FTPException {
    int space = command.indexOf(' ');
    int reply = space < 0 ? ftp.sendCommand(command) : ftp.sendCommand(command.substring(0, space), command.substring(space + 1));
    check(FTPReply.isPositiveCompletion(reply) || FTPReply.isPositiveIntermediate(reply));
    if (FTPReply.isPositiveCompletion(reply)) {
      check(ftp.setFileType(fileType));
    }
    return ftp.getReplyString();
  }

  /** Throws the server's last reply when a command did not succeed. */
  protected void check(boolean ok) throws FTPException {
    if (!ok) {
      throw new FTPException(ftp.getReplyString().trim());
    }
  }

  @Override
  public void put(InputStream in, String remoteFile, boolean append) throws IOException, FTPException {
    OutputStream out = append ? ftp.appendFileStream(remoteFile) : ftp.storeFileStream(remoteFile);
    check(out != null);
    try (OutputStream target = out) {
      copy(in, target);
    }
    check(ftp.completePendingCommand());
  }

  @Override
  public void get(OutputStream out, String remoteFile) throws IOException, FTPException {
    InputStream in = ftp.retrieveFileStream(remoteFile);
    check(in != null);
    try (InputStream source = in) {
      copy(source, out);
    }
    check(ftp.completePendingCommand());
  }

  @Override
  public boolean exists(String remoteFile) throws IOException {
    return ftp.listFiles(remoteFile).length > 0;
  }

  @Override
  public void delete(String remoteFile) throws IOException, FTPException {
    check(ftp.deleteFile(remoteFile));
  }

  @Override
  public void rename(String from, String to) throws IOException, FTPException {
    check(ftp.rename(from, to));
  }

  @Override
  public void mkdir(String dir) throws IOException, FTPException {
    if (!ftp.makeDirectory(dir)) {
      checkFolderExists(dir, new FTPException(ftp.getReplyString().trim()));
    }
  }

  @Override
  public void rmdir(String dir) throws IOException, FTPException {
    check(ftp.removeDirectory(dir));
  }

  @Override
  public void chdir(String dir) throws IOException, FTPException {
    check(ftp.changeWorkingDirectory(dir));
  }

  @Override
  public FTPFile[] dirDetails(String dir) throws IOException, FTPException, ParseException {
    org.apache.commons.net.ftp.FTPFile[] entries = ftp.listFiles(dir);
    check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
    FTPFile[] files = new FTPFile[entries.length];
    for (int i = 0; i < entries.length; i++) {
      org.apache.commons.net.ftp.FTPFile entry = entries[i];
      Calendar time = entry.getTimestamp();
      Date modified = time == null ? null : time.getTime();
      files[i] = new FTPFile(entry.getName(), entry.isDirectory(), modified, modified, entry.getSize(), entry.getUser(), entry.getGroup(),
          join(dir, entry.getName()));
    }
    return files;
  }

  @Override
  public void quit() throws IOException {
    try {
      ftp.logout();
    } finally {
      ftp.disconnect();
    }
  }
}
