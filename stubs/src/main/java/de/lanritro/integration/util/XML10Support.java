// Stand-in for the X4 server framework's XML helper: drops the characters XML 1.0 does not allow.
package de.lanritro.integration.util;

public final class XML10Support {
  private XML10Support() {
  }

  public static String filterToValidXmlString(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(text.length());
    text.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
        || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)).forEach(out::appendCodePoint);
    return out.toString();
  }
}
