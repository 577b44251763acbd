// Stand-in for the X4 server's document factory.
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds documents from text, bytes, streams or dom4j; text and dom4j input get UTF-8 for a null
 * or empty encoding and text/plain for a null type.
 */
public final class X4DocumentFactory {
  private X4DocumentFactory() {
  }

  public static X4Document createX4Document(String text, String encoding, String mimeType) {
    Charset charset = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    return new X4Document(text.getBytes(charset), charset.name(), mimeType == null ? "text/plain" : mimeType);
  }

  public static X4Document createX4Document(byte[] content, String encoding, String mimeType) {
    return new X4Document(content, encoding, mimeType);
  }

  public static X4Document createX4Document(InputStream in, String encoding, String mimeType) throws IOException {
    return new X4Document(in.readAllBytes(), encoding, mimeType);
  }

  public static X4Document createX4Document(Document doc, String encoding, String mimeType) {
    return createX4Document(doc.asXML(), encoding, mimeType);
  }

  /** The document describing an error: its class and its message. */
  public static X4Document createX4Document(Exception e) {
    Document doc = DocumentHelper.createDocument();
    Element exception = doc.addElement("exception");
    exception.addElement("class").setText(e.getClass().getName());
    exception.addElement("message").setText(String.valueOf(e.getMessage()));
    return createX4Document(doc);
  }

  public static X4Document createX4Document(Document doc) {
    return createX4Document(doc, "UTF-8", "text/xml");
  }
}
