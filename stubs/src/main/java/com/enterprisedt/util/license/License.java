// Stand-in for the FTP client library's licence call: it records the details it is given and checks nothing.
package com.enterprisedt.util.license;

public final class License {
  private static String licensee;
  private static String licenseKey;

  private License() {
  }

  public static synchronized void setLicenseDetails(String licensee, String licenseKey) {
    License.licensee = licensee;
    License.licenseKey = licenseKey;
  }
}
