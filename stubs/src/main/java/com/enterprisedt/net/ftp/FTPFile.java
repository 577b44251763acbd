// Stand-in for the FTP client library's remote file entry.
package com.enterprisedt.net.ftp;

import java.util.Date;

public class FTPFile {
  private final String name;
  private final boolean dir;
  private final Date created;
  private final Date lastModified;
  private final long size;
  private final String owner;
  private final String group;
  private final String path;

  public FTPFile(String name, boolean dir, Date created, Date lastModified, long size, String owner, String group, String path) {
    this.name = name;
    this.dir = dir;
    this.created = created;
    this.lastModified = lastModified;
    this.size = size;
    this.owner = owner;
    this.group = group;
    this.path = path;
  }

  public String getName() {
    return name;
  }

  public boolean isDir() {
    return dir;
  }

  public boolean isFile() {
    return !dir;
  }

  public Date created() {
    return created;
  }

  public Date lastModified() {
    return lastModified;
  }

  public long size() {
    return size;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public String getPath() {
    return path;
  }
}
