// Stand-in for the FTP client library's FTP client: hands the work on to commons-net.
package com.enterprisedt.net.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient implements FTPClientInterface {
  protected org.apache.commons.net.ftp.FTPClient ftp;
  private String remoteHost;
  private int remotePort = 21;
  private FTPConnectMode connectMode = FTPConnectMode.PASV;

  /** The commons-net client that connect() opens. */
  protected org.apache.commons.net.ftp.FTPClient createClient() throws IOException {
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
  public void connect() throws IOException, FTPException {
    ftp = createClient();
    ftp.connect(remoteHost, remotePort);
    if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
      String reply = ftp.getReplyString();
      ftp.disconnect();
      throw new FTPException(reply.trim());
    }
  }

  public void login(String user, String password) throws IOException, FTPException {
    check(ftp.login(user, password));
    check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
    if (connectMode == FTPConnectMode.ACTIVE) {
      ftp.enterLocalActiveMode();
    } else {
      ftp.enterLocalPassiveMode();
    }
  }

  /** Throws the server's last reply when a command did not succeed. */
  protected void check(boolean ok) throws FTPException {
    if (!ok) {
      throw new FTPException(ftp.getReplyString().trim());
    }
  }

  @Override
  public void put(byte[] bytes, String remoteFile) throws IOException, FTPException {
    put(bytes, remoteFile, false);
  }

  @Override
  public void put(byte[] bytes, String remoteFile, boolean append) throws IOException, FTPException {
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    check(append ? ftp.appendFile(remoteFile, in) : ftp.storeFile(remoteFile, in));
  }

  @Override
  public byte[] get(String remoteFile) throws IOException, FTPException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    check(ftp.retrieveFile(remoteFile, out));
    return out.toByteArray();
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
    check(ftp.makeDirectory(dir));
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
          (dir.endsWith("/") ? dir : dir + "/") + entry.getName());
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
