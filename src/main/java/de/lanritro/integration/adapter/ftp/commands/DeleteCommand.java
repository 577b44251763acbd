/*
 * Deletes remote files by calling the FTP delete servlet over HTTP and reading its prefixed reply
 * lines. execute turns the parameter map into FTPparameters and returns an X4Document with the
 * error text if that fails. Otherwise it runs delete, stores the outcome in status and returns
 * null. delete repeats the servlet call up to the trial count until a reply reports STATUS_OK.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class DeleteCommand extends Command {

  public DeleteCommand() {
    super(LoggerFactory.getLogger(DeleteCommand.class), ResourceBundle.getInstance("de/lanritro/integration/general_bundle"));
  }

  @Override
  public X4Document execute(Map<String, Object> params) {
    FTPparameters ftpParams = null;

    try {
      ftpParams = new FTPparameters(params);
    } catch (MissingParameterException mpe) {
      // matches needs the whole message to equal "webPort". That case is only logged as a warning,
      // but status is still set to error below.
      if (mpe.getMessage().matches("webPort")) {
        logWarn(mpe, "general_webcontainerurl_not_set");
      } else {
        logError("general_action_missing_parameter", MDC.getActionLabel(), mpe.getMessage());
      }

      status = XrouteFTP.STATUS_ERROR;
      return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
    } catch (Exception e) {
      logError(e, "general_param_init_error");
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    }

    status = delete(ftpParams);
    return null;
  }

  /**
   * Returns STATUS_ERROR when no trial finished, when the finishing trial reported an error, or
   * when an exception occurred.
   */
  private int delete(FTPparameters ftpParams) {
    String strUrl, inputLine, strPosition, strStatus, filter = null;
    int startNr;
    boolean done;

    try {
      logger.debug("Preparing FTP client");
      // A null or blank filter becomes "*". This local value is only used in the no-file warning;
      // the URL takes the filter from ftpParams.
      filter = ftpParams.getFilter();

      if (filter != null) {
        filter = filter.trim();
      }

      if (filter == null || filter.length() == 0) {
        filter = "*";
      }
    } catch (Exception e) {
      logError(e, "general_param_init_error");
      return status;
    }

    try {
      done = false;

      // try several times
      for (startNr = 0; startNr < ftpParams.getTrialNr(); startNr++) {
        // Each trial starts from STATUS_OK, so errors from an earlier attempt do not carry over.
        status = XrouteFTP.STATUS_OK;

        if (startNr > 0) {
          // The trial number is shown 1-based, so the second attempt (startNr 1) logs "2".
          logWarn("xroute_trying_delete", String.valueOf(startNr + 1));
        }

        // Construct data
        strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftpdelete", null, null);
        // Spaces are escaped after the URL is built because most query values are appended
        // unencoded.
        strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");
        logger.debug("starting delete ...");
        // Open URL connection.
        HttpURLConnection connection = HttpURLConnectionFactory.createConnection(strUrl);
        // Open input
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        inputLine = "";

        // evaluate the servlet's reply line by line
        while ((inputLine = in.readLine()) != null) {
          logger.debug(inputLine);

          // startet mit file:?
          if (inputLine.startsWith("file:")) {
            logger.debug(inputLine.substring(5));
          } else if (inputLine.startsWith("totalConnectionTime:")) {
            logger.debug("Total FTP connection time: " + inputLine.substring("totalConnectionTime:".length()) + " ms.");
          } else if (inputLine.startsWith("transferConnectionTime:")) {
            logger.debug("File transfer connection time: " + inputLine.substring("transferConnectionTime:".length()) + " ms.");
          } else if (inputLine.startsWith("transferedFileSize:")) {
            logger.debug("File size: " + inputLine.substring("transferedFileSize:".length()) + " bytes.");
          } else if (inputLine.startsWith("posi:")) {
            strPosition = inputLine.substring(5);

            // Each test checks whether the line contains the constant's decimal text, in this
            // order, so the first constant found wins and STATUS_OK is tried last.
            if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_BEFORE_STARTING)) != -1) {
              logWarn("xroute_time_exceded", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_CONNECT)) != -1) {
              logWarn("xroute_time_exceded2", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_LOGIN)) != -1) {
              logWarn("xroute_time_exceded3", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_SETTINGS)) != -1) {
              logWarn("xroute_time_exceded4", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_TRANSFER)) != -1) {
              logWarn("xroute_time_exceded5", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_RENAME)) != -1) {
              logWarn("xroute_time_exceded6", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_QUIT)) != -1) {
              logWarn("xroute_time_exceded7", MDC.getActionLabel());
            } else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_OK)) != -1) {
              // finished: leave the retry loop
              startNr += ftpParams.getTrialNr();
              // Raising startNr past the trial count ends the for loop only after this reply's
              // remaining lines are read and the connection is closed; done records the success.
              done = true;
            }
          }// startet mit stat?
          else if (inputLine.startsWith("stat:")) {
            strStatus = inputLine.substring(5);

            if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_ERROR)) != -1) {
              status = XrouteFTP.STATUS_ERROR;
            } else if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_NO_FILE)) != -1) {
              // No matching file is not an error: the connection is closed and 0 is returned at
              // once, skipping any further trials.
              in.close();
              connection.disconnect();
              logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), filter);

              status = 0;

              return status;
            }
          } else if (inputLine.startsWith("ftpe:")) {
            logWarn("xroute_ftp_general_connection_error", inputLine.substring(5));

            // An ftpe: line is only warned about, but it marks the trial as failed.
            status = XrouteFTP.STATUS_ERROR;
          } else if (inputLine.startsWith("faex:")) {
            logError("ftp_connection_warn", inputLine.substring(5));

            // logError has already set STATUS_ERROR; this resets status to 0 so a faex: line does
            // not fail the command.
            status = 0;
          } else {
            // gibt Nachricht aus, falls Meldung nicht erkannt wird.
            logError("xroute_ftp_general_connection_error", inputLine.substring(Math.min(5, inputLine.length())));
          }
        }

        in.close();
        connection.disconnect();
      }

      // Reached when every trial ended without a posi: line containing STATUS_OK.
      if (!done) {
        status = XrouteFTP.STATUS_ERROR;
        return status;
      }

      if (status == XrouteFTP.STATUS_ERROR) {
        return status;
      }
    } catch (X4ConfigurationException ce) {
      // Both logError calls set STATUS_ERROR, which is the status returned.
      logError("xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL());
      logError(ce.getMessage(), ce);
      return status;
    } catch (Exception e) {
      logError(e, "xroute_xrouteftp_failed", "delete", e.getMessage());
      return status;
    }

    logger.debug("file delete complete.");
    logger.debug("iXroute delete successfull.");

    return status;
  }
}
