// Stand-in for the X4 server framework's log helper.
package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

  private LogHelper() {
  }

  public static void generalError(Throwable t) {
    LOGGER.error("General error in action " + MDC.getActionLabel() + ": " + t, t);
  }
}
