/*
 * Logs a message at debug level only when the caller's debug flag is true, so both the flag and
 * the logger level must allow it.
 */
package de.lanritro.integration.adapter.ftp.client;

import de.lanritro.Copyright;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class FTPUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(FTPUtils.class);

  private FTPUtils() {
  }

  public static void println(boolean debug, String message) {
    if (debug) {
      LOGGER.debug(message);
    }
  }
}
