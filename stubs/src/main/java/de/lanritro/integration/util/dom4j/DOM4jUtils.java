// Stand-in for the X4 server framework's dom4j helpers.
package de.lanritro.integration.util.dom4j;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Forwards to dom4j; addTextElement stores String.valueOf(text), so null text becomes the word
 * null.
 */
public final class DOM4jUtils {
  private DOM4jUtils() {
  }

  public static Document createDocumentWithRootElement(String name) {
    Document doc = DocumentHelper.createDocument();
    doc.addElement(name);
    return doc;
  }

  public static Document parseText(String text) throws DocumentException {
    return DocumentHelper.parseText(text);
  }

  public static Document readDocument(InputStream in) throws DocumentException {
    return new SAXReader().read(in);
  }

  public static List<Element> elements(Element parent, String name) {
    return parent.elements(name);
  }

  public static Element addTextElement(Element parent, String name, Object text) {
    Element element = parent.addElement(name);
    element.setText(String.valueOf(text));
    return element;
  }
}
