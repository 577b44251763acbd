// Part of the stand-in for the FTP client library: the multi-file calls and the throttled copy, shared by
// the FTP, FTPS and SFTP clients, which supply the single-file operations.
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;

import de.lanritro.integration.util.SimpleGlobber;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public abstract class ProFTPClientBase implements ProFTPClientInterface {
  private int maxTransferRate;
  private boolean sleepEnabled;
  private int sleepTime;

  @Override
  public void setMaxTransferRate(int bytesPerSecond) {
    this.maxTransferRate = bytesPerSecond;
  }

  @Override
  public void setSleepEnabled(boolean sleepEnabled) {
    this.sleepEnabled = sleepEnabled;
  }

  @Override
  public void setSleepTime(int seconds) {
    this.sleepTime = seconds;
  }

  /** Copies in to out, no faster than the maximum transfer rate. */
  protected void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    long start = System.nanoTime();
    long total = 0;
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
      total += read;
      if (maxTransferRate > 0) {
        long due = start + total * 1_000_000_000L / maxTransferRate - System.nanoTime();
        if (due > 0) {
          sleep(due / 1_000_000L);
        }
      }
    }
  }

  private static void sleep(long millis) throws IOException {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
  }

  private void pause() throws IOException {
    if (sleepEnabled && sleepTime > 0) {
      sleep(sleepTime * 1000L);
    }
  }

  @Override
  public void put(byte[] bytes, String remoteFile) throws IOException, FTPException {
    put(bytes, remoteFile, false);
  }

  @Override
  public void put(byte[] bytes, String remoteFile, boolean append) throws IOException, FTPException {
    put(new ByteArrayInputStream(bytes), remoteFile, append);
  }

  @Override
  public byte[] get(String remoteFile) throws IOException, FTPException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    get(out, remoteFile);
    return out.toByteArray();
  }

  /** The entries of a remote folder, without "." and "..". */
  private List<FTPFile> entries(String remoteDir) throws IOException, FTPException {
    List<FTPFile> entries = new ArrayList<>();
    try {
      for (FTPFile file : dirDetails(remoteDir)) {
        if (!file.getName().equals(".") && !file.getName().equals("..")) {
          entries.add(file);
        }
      }
    } catch (ParseException e) {
      throw new FTPException(e.getMessage());
    }
    return entries;
  }

  private static SimpleGlobber globber(String filter) {
    SimpleGlobber globber = new SimpleGlobber();
    globber.setMatchSpec(filter == null || filter.isEmpty() ? "*" : filter);
    return globber;
  }

  protected static String join(String dir, String name) {
    return dir.endsWith("/") ? dir + name : dir + "/" + name;
  }

  @Override
  public String[] dir(String mask) throws IOException, FTPException {
    SimpleGlobber globber = globber(mask);
    List<String> names = new ArrayList<>();
    for (FTPFile file : entries(".")) {
      if (file.isFile() && globber.isMatched(file.getName())) {
        names.add(file.getName());
      }
    }
    return names.toArray(new String[0]);
  }

  @Override
  public void mput(String localDir, String remoteDir, String filter, boolean recurse) throws IOException, FTPException {
    SimpleGlobber globber = globber(filter);
    File[] files = new File(localDir).listFiles();
    if (files == null) {
      throw new FTPException("Not a local folder: " + localDir);
    }
    for (File file : files) {
      if (file.isFile() && globber.isMatched(file.getName())) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
          put(in, join(remoteDir, file.getName()), false);
        }
        pause();
      } else if (file.isDirectory() && recurse) {
        String subDir = join(remoteDir, file.getName());
        if (entries(remoteDir).stream().noneMatch(entry -> entry.isDir() && entry.getName().equals(file.getName()))) {
          mkdir(subDir);
        }
        mput(file.getPath(), subDir, filter, true);
      }
    }
  }

  @Override
  public void mget(String remoteDir, String localDir, String filter, boolean recurse) throws IOException, FTPException {
    SimpleGlobber globber = globber(filter);
    for (FTPFile file : entries(remoteDir)) {
      File local = new File(localDir, file.getName());
      if (file.isFile() && globber.isMatched(file.getName())) {
        try (OutputStream out = Files.newOutputStream(local.toPath())) {
          get(out, join(remoteDir, file.getName()));
        }
        pause();
      } else if (file.isDir() && recurse) {
        Files.createDirectories(local.toPath());
        mget(join(remoteDir, file.getName()), local.getPath(), filter, true);
      }
    }
  }

  @Override
  public void mdelete(String remoteDir, String filter, boolean recurse) throws IOException, FTPException {
    SimpleGlobber globber = globber(filter);
    for (FTPFile file : entries(remoteDir)) {
      if (file.isFile() && globber.isMatched(file.getName())) {
        delete(join(remoteDir, file.getName()));
        pause();
      } else if (file.isDir() && recurse) {
        mdelete(join(remoteDir, file.getName()), filter, true);
      }
    }
  }

  @Override
  public void rmdir(String dir, boolean recurse) throws IOException, FTPException {
    if (recurse) {
      for (FTPFile file : entries(dir)) {
        if (file.isDir()) {
          rmdir(join(dir, file.getName()), true);
        } else {
          delete(join(dir, file.getName()));
        }
      }
    }
    rmdir(dir);
  }

  /** Throws "Folder already exists" when a failed mkdir met a folder of that name. */
  protected void checkFolderExists(String dir, FTPException failure) throws IOException, FTPException {
    int slash = dir.lastIndexOf('/', dir.length() - 2);
    String parent = slash < 0 ? "." : slash == 0 ? "/" : dir.substring(0, slash);
    String name = dir.substring(slash + 1).replace("/", "");
    for (FTPFile file : entries(parent)) {
      if (file.isDir() && file.getName().equals(name)) {
        throw new FTPException("Folder already exists: " + dir);
      }
    }
    throw failure;
  }
}
