// Stand-in for the FTP client library's data connection modes.
package com.enterprisedt.net.ftp;

public final class FTPConnectMode {
  public static final FTPConnectMode ACTIVE = new FTPConnectMode("ACTIVE");
  public static final FTPConnectMode PASV = new FTPConnectMode("PASV");

  private final String name;

  private FTPConnectMode(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
