// Stand-in for the FTP client library's client interface.
package com.enterprisedt.net.ftp;

import java.io.IOException;
import java.text.ParseException;

public interface FTPClientInterface {
  void setRemoteHost(String host) throws IOException, FTPException;

  void setRemotePort(int port) throws FTPException;

  void connect() throws IOException, FTPException;

  void put(byte[] bytes, String remoteFile) throws IOException, FTPException;

  void put(byte[] bytes, String remoteFile, boolean append) throws IOException, FTPException;

  byte[] get(String remoteFile) throws IOException, FTPException;

  boolean exists(String remoteFile) throws IOException, FTPException;

  void delete(String remoteFile) throws IOException, FTPException;

  void rename(String from, String to) throws IOException, FTPException;

  void mkdir(String dir) throws IOException, FTPException;

  void rmdir(String dir) throws IOException, FTPException;

  void chdir(String dir) throws IOException, FTPException;

  FTPFile[] dirDetails(String dir) throws IOException, FTPException, ParseException;

  void quit() throws IOException, FTPException;
}
