// Stand-in for the FTP client library's SSH host validator: a known_hosts file and an on/off switch.
package com.enterprisedt.net.ftp.ssh;

public class SSHFTPValidator {
  private String knownHosts;
  private boolean hostValidationEnabled = true;

  public void loadKnownHosts(String file) {
    this.knownHosts = file;
  }

  public void setHostValidationEnabled(boolean enabled) {
    this.hostValidationEnabled = enabled;
  }

  String getKnownHosts() {
    return knownHosts;
  }

  boolean isHostValidationEnabled() {
    return hostValidationEnabled;
  }
}
