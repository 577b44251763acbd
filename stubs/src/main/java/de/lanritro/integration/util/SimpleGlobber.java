// Stand-in for the X4 server framework's file name matcher: * and ? wildcards.
package de.lanritro.integration.util;

import java.util.regex.Pattern;

/**
 * Matches whole names: * any run, ? one character, others literally.
 */
public class SimpleGlobber {
  private Pattern pattern = Pattern.compile(".*");

  public void setMatchSpec(String spec) {
    pattern = toPattern(spec);
  }

  public boolean isMatched(String name) {
    return pattern.matcher(name).matches();
  }

  public static Pattern toPattern(String spec) {
    StringBuilder regex = new StringBuilder();
    for (char c : spec.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        regex.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(regex.toString());
  }
}
