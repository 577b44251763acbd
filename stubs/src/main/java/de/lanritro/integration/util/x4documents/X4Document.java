// Stand-in for the X4 server's document: the bytes of a message with their encoding and MIME type.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class X4Document {
  private final byte[] content;
  private final String encoding;
  private final String mimeType;

  X4Document(byte[] content, String encoding, String mimeType) {
    this.content = content;
    this.encoding = encoding;
    this.mimeType = mimeType;
  }

  public byte[] getAsByteArray() {
    return content;
  }

  public InputStream getAsInputStream() {
    return new ByteArrayInputStream(content);
  }

  public String getEncoding() {
    return encoding;
  }

  public String getMimeType() {
    return mimeType;
  }
}
