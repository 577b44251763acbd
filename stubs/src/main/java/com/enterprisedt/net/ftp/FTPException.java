// Stand-in for the FTP client library's error.
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {
  private static final long serialVersionUID = 1L;

  public FTPException(String message) {
    super(message);
  }
}
