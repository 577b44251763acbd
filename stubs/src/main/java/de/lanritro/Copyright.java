// Stand-in for the X4 server framework's copyright annotation.
package de.lanritro;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Copyright {
  String value();
}
