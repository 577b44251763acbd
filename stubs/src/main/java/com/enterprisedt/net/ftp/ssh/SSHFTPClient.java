// Stand-in for the FTP client library's SFTP client: hands the work on to JSch.
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClientBase;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class SSHFTPClient extends ProFTPClientBase {
  private final SSHFTPValidator validator = new SSHFTPValidator();
  private String remoteHost;
  private int remotePort = 22;
  private String user;
  private String password;
  private String privateKeyFile;
  private int timeout;
  private String controlEncoding;
  private Proxy proxy;
  private Session session;
  protected ChannelSftp sftp;

  @Override
  public void setRemoteHost(String host) {
    this.remoteHost = host;
  }

  @Override
  public void setRemotePort(int port) {
    this.remotePort = port;
  }

  public void setAuthentication(String user, String password) {
    this.privateKeyFile = null;
    this.user = user;
    this.password = password;
  }

  /** Public-key login with the key in keyFile, which the passphrase unlocks. */
  public void setAuthentication(String keyFile, String user, String passphrase) {
    this.privateKeyFile = keyFile;
    this.user = user;
    this.password = passphrase;
  }

  public SSHFTPValidator getValidator() {
    return validator;
  }

  @Override
  public void setTimeout(int millis) {
    this.timeout = millis;
  }

  /** SFTP transfers every file as it is: there is no text mode to switch to. */
  @Override
  public void setType(FTPTransferType type) {
  }

  @Override
  public void setControlEncoding(String encoding) {
    this.controlEncoding = encoding;
  }

  @Override
  public void setProxySettings(String type, String host, int port, String user, String password, String publicAddress) throws FTPException {
    if ("HTTP".equalsIgnoreCase(type)) {
      ProxyHTTP http = new ProxyHTTP(host, port);
      http.setUserPasswd(user, password);
      proxy = http;
    } else if ("SOCKS4".equalsIgnoreCase(type)) {
      ProxySOCKS4 socks4 = new ProxySOCKS4(host, port);
      socks4.setUserPasswd(user, password);
      proxy = socks4;
    } else if ("SOCKS5".equalsIgnoreCase(type)) {
      ProxySOCKS5 socks5 = new ProxySOCKS5(host, port);
      socks5.setUserPasswd(user, password);
      proxy = socks5;
    } else {
      throw new FTPException("Unknown proxy type " + type);
    }
  }

  @Override
  public void connect() throws IOException, FTPException {
    try {
      JSch jsch = new JSch();
      if (privateKeyFile != null) {
        jsch.addIdentity(privateKeyFile, password == null || password.isEmpty() ? null : password.getBytes());
      }
      if (validator.isHostValidationEnabled() && validator.getKnownHosts() != null) {
        jsch.setKnownHosts(validator.getKnownHosts());
      }
      session = jsch.getSession(user, remoteHost, remotePort);
      session.setConfig("StrictHostKeyChecking", validator.isHostValidationEnabled() ? "yes" : "no");
      if (privateKeyFile == null) {
        session.setPassword(password);
      }
      if (proxy != null) {
        session.setProxy(proxy);
      }
      session.setTimeout(timeout);
      session.connect();
      sftp = (ChannelSftp) session.openChannel("sftp");
      sftp.connect();
      if (controlEncoding != null) {
        sftp.setFilenameEncoding(controlEncoding);
      }
    } catch (JSchException | SftpException e) {
      throw new FTPException(e.getMessage());
    }
  }

  @Override
  public void put(InputStream in, String remoteFile, boolean append) throws IOException, FTPException {
    try (OutputStream out = sftp.put(remoteFile, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE)) {
      copy(in, out);
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public void get(OutputStream out, String remoteFile) throws IOException, FTPException {
    try (InputStream in = sftp.get(remoteFile)) {
      copy(in, out);
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public boolean exists(String remoteFile) throws FTPException {
    try {
      sftp.stat(remoteFile);
      return true;
    } catch (SftpException e) {
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
        return false;
      }
      throw failure(e);
    }
  }

  @Override
  public void delete(String remoteFile) throws IOException, FTPException {
    try {
      sftp.rm(remoteFile);
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public void rename(String from, String to) throws IOException, FTPException {
    try {
      sftp.rename(from, to);
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public void mkdir(String dir) throws IOException, FTPException {
    try {
      sftp.mkdir(dir);
    } catch (SftpException e) {
      checkFolderExists(dir, failure(e));
    }
  }

  @Override
  public void rmdir(String dir) throws IOException, FTPException {
    try {
      sftp.rmdir(dir);
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public void chdir(String dir) throws IOException, FTPException {
    try {
      sftp.cd(dir);
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public FTPFile[] dirDetails(String dir) throws IOException, FTPException, ParseException {
    try {
      List<ChannelSftp.LsEntry> entries = new Vector<>(sftp.ls(dir));
      entries.removeIf(entry -> entry.getFilename().equals(".") || entry.getFilename().equals(".."));
      FTPFile[] files = new FTPFile[entries.size()];
      for (int i = 0; i < files.length; i++) {
        ChannelSftp.LsEntry entry = entries.get(i);
        SftpATTRS attrs = entry.getAttrs();
        Date modified = new Date(attrs.getMTime() * 1000L);
        files[i] = new FTPFile(entry.getFilename(), attrs.isDir(), modified, modified, attrs.getSize(), String.valueOf(attrs.getUId()),
            String.valueOf(attrs.getGId()), join(dir, entry.getFilename()));
      }
      return files;
    } catch (SftpException e) {
      throw failure(e);
    }
  }

  @Override
  public void quit() {
    sftp.disconnect();
    session.disconnect();
  }

  private static FTPException failure(SftpException e) {
    return new FTPException(e.getMessage());
  }
}
