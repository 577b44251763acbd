// Stand-in for the FTP client library's client interface with multi-file transfers and client settings.
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ProFTPClientInterface extends FTPClientInterface {
  void mput(String localDir, String remoteDir, String filter, boolean recurse) throws IOException, FTPException;

  void mget(String remoteDir, String localDir, String filter, boolean recurse) throws IOException, FTPException;

  void mdelete(String remoteDir, String filter, boolean recurse) throws IOException, FTPException;

  void rmdir(String dir, boolean recurse) throws IOException, FTPException;

  /** The names of the files in the current folder that match the wildcard mask. */
  String[] dir(String mask) throws IOException, FTPException;

  void get(OutputStream out, String remoteFile) throws IOException, FTPException;

  void put(InputStream in, String remoteFile, boolean append) throws IOException, FTPException;

  /** Bytes per second at most; 0 or less: no limit. */
  void setMaxTransferRate(int bytesPerSecond);

  /** Sleeping between the files of the multi-file calls. */
  void setSleepEnabled(boolean sleepEnabled);

  void setSleepTime(int seconds);

  void setTimeout(int millis) throws IOException;

  void setType(FTPTransferType type) throws IOException, FTPException;

  void setControlEncoding(String encoding) throws FTPException;

  /** Connects through a proxy of type HTTP, SOCKS4 or SOCKS5; publicAddress is the address sent for active data connections. */
  void setProxySettings(String type, String host, int port, String user, String password, String publicAddress) throws FTPException;
}
