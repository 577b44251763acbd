// Stand-in for the X4 server framework's stream helper.
package de.lanritro.integration.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
  private StreamUtil() {
  }

  public static long streamCopy(InputStream in, OutputStream out) throws IOException {
    return in.transferTo(out);
  }
}
