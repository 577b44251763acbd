// Stand-in for the FTP client library's transfer types.
package com.enterprisedt.net.ftp;

public final class FTPTransferType {
  public static final FTPTransferType ASCII = new FTPTransferType("ASCII");
  public static final FTPTransferType BINARY = new FTPTransferType("BINARY");

  private final String name;

  private FTPTransferType(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
