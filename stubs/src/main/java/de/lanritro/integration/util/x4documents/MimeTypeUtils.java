// Stand-in for the X4 server's MIME helper: the IANA name of a Java charset name.
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;

public final class MimeTypeUtils {
  private MimeTypeUtils() {
  }

  public static String getIANAEncodingName(String javaName) {
    return Charset.forName(javaName).name();
  }
}
