/*
 * Renames remote files through an HTTP servlet that runs the FTP operation, retrying up to the
 * configured number of trials. execute builds FTPparameters, and rename then calls the servlet's
 * ftprename path and reads its plain-text reply line by line. A prefix such as posi:, stat:, ftpe:
 * or faex: decides how the rest of each line is read. The outcome is kept in the inherited status
 * field, which rename also returns; execute stores it and returns null unless the parameters could
 * not be built. An attempt counts as successful only when a posi: line carries the OK code.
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

/**
 * RenameCommand describes the RenameCommand.
 * 
 */

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RenameCommand extends Command

{

	/**
	 * Creates a new RenameCommand with logging and ResourceBundle
	 * 
	 */

	public RenameCommand() {
		// Passes a class-specific logger and the general message bundle to Command, whose log
		// helpers resolve the message keys used below.
		super(LoggerFactory.getLogger(RenameCommand.class),
				ResourceBundle.getInstance("de/lanritro/integration/general_bundle"));
	}


	/**
	 * execute the RenameCommand
	 * check parameter and call the rename function
	 * @param params Parameter
	 * 
	 * @return null on success (the result is kept in status), an error document if the parameters are invalid
	 */
	@Override
	public X4Document execute(Map<String, Object> params) {

		FTPparameters ftpParams = null;
		try {
			ftpParams = new FTPparameters(params);
		} catch (MissingParameterException mpe) {
			// String.matches needs the whole message to match, so only a message of exactly
			// webPort is logged as a warning; any other missing parameter is logged as an error.
			if (mpe.getMessage().matches("webPort"))
				logWarn(mpe, "general_webcontainerurl_not_set");
			else
				logError("general_action_missing_parameter", MDC.getActionLabel(), mpe.getMessage());
			status = XrouteFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
		} catch (Exception e) {
			logError(e, "general_param_init_error");
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}

		// The rename outcome is reported only through status; the returned document is null
		// whatever the result.
		status = rename(ftpParams);
		return null;

	}


	private int rename(FTPparameters ftpParams) {

		String filter = null;
		try {
			logger.debug("Preparing FTP client");
			// The trimmed filter, or * when it is null or blank, is used only to name the filter
			// in the no-file warning.
			filter = ftpParams.getFilter();
			if (filter != null)
				filter = filter.trim();
			if (filter == null || filter.length() == 0)
				filter = "*";
		} catch (Exception e) {
			logError(e, "general_param_init_error");
			// Returns status unchanged from its earlier value.
			return status;
		}

		// Variables
		String strUrl;
		HttpURLConnection connection;

		try {
			// Set only by a posi: line that carries the OK code; without one the command ends as
			// an error even if no error line arrived.
			boolean done = false;
			for (int startNr = 0; startNr < ftpParams.getTrialNr(); startNr++) {
				// Status is reset for each attempt, so an error from an earlier reply does not
				// carry over once a later reply is read.
				status = XrouteFTP.STATUS_OK;
				if (startNr > 0)
					logWarn("xroute_trying_rename", String.valueOf(startNr + 1));

				// Remote filename
				strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftprename", null, null);
				strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");

				// Connection
				logger.debug("starting rename ...");
				connection = HttpURLConnectionFactory.createConnection(strUrl);

				// The reply is decoded with the platform default charset, and the connection is
				// disconnected in finally after each attempt.
				try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));) {
					String inputLine = "";
					while ((inputLine = in.readLine()) != null) {
						logger.debug(inputLine);
						if (inputLine.startsWith("file:")) {
							logger.debug(inputLine.substring(5));
						} else if (inputLine.startsWith("totalConnectionTime:")) {
							logger.debug("Total FTP connection time: "
									+ inputLine.substring("totalConnectionTime:".length()) + " ms.");
						} else if (inputLine.startsWith("transferConnectionTime:")) {
							logger.debug("File transfer connection time: "
									+ inputLine.substring("transferConnectionTime:".length()) + " ms.");
						} else if (inputLine.startsWith("transferedFileSize:")) {
							logger.debug("File size: "
									+ inputLine.substring("transferedFileSize:".length()) + " bytes.");
						} else if (inputLine.startsWith("posi:")) {
							// The progress codes are tested as substrings in this order, and only
							// the first match is logged. OK is tested last, so a line that matches
							// an earlier code never counts as success.
							String strPosition = inputLine.substring(5);
							if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_BEFORE_STARTING)) != -1)
								logWarn("xroute_time_exceded", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_CONNECT)) != -1)
								logWarn("xroute_time_exceded2", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_LOGIN)) != -1)
								logWarn("xroute_time_exceded3", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_SETTINGS)) != -1)
								logWarn("xroute_time_exceded4", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_TRANSFER)) != -1)
								logWarn("xroute_time_exceded5", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_RENAME)) != -1)
								logWarn("xroute_time_exceded6", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_AFTER_QUIT)) != -1)
								logWarn("xroute_time_exceded7", MDC.getActionLabel());
							else if (strPosition.indexOf(String.valueOf(XrouteFTP.STATUS_OK)) != -1) {
								// Pushing startNr past the trial count ends the retries once this
								// reply has been fully read; for example, with 2 trials and
								// success on attempt 0, startNr becomes 2 and the loop increment
								// ends the loop.
								startNr = startNr + ftpParams.getTrialNr();
								done = true;
							}
						} else if (inputLine.startsWith("stat:")) {
							String strStatus = inputLine.substring(5);
							// An error code sets status but does not stop reading, so a posi: OK
							// line later in the same reply sets done while status stays error, and
							// the check after the loop returns error.
							if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_ERROR)) != -1)
								status = XrouteFTP.STATUS_ERROR;
							else if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_NO_FILE)) != -1) {
								// The reader is closed before returning early; the finally block
								// still disconnects the connection.
								in.close();
								connection.disconnect();
								logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), filter);
								// A missing file ends the command with status 0 rather than as an
								// error.
								status = 0;
								return status;
							}
						}

						else if (inputLine.startsWith("ftpe:")) {
							logWarn("xroute_ftp_general_connection_error", inputLine.substring(5));
							// An FTP error is logged only as a warning, but it marks status as
							// error.
							status = XrouteFTP.STATUS_ERROR;
						} else if (inputLine.startsWith("faex:")) {
							logError("ftp_connection_warn", inputLine.substring(5));
							// Status 0 here does not end the command; unless a posi: line with the
							// OK code also arrives, the check after the loop still turns the
							// result into an error.
							status = 0;
						} else {
							// Any other line is logged as an error with its first five characters
							// dropped.
							logError("xroute_ftp_general_connection_error", inputLine.substring(5));
						}
					}
				} finally {
					connection.disconnect();
				}
			}

			// This is reached when no attempt reported OK, including when the trial count is 0.
			if (!done) {
				status = XrouteFTP.STATUS_ERROR;
				return status;
			}

			// A reply that reported OK can still end as an error when an error line in the same
			// reply set status.
			if (status == XrouteFTP.STATUS_ERROR)
				return status;

		} catch (X4ConfigurationException ce) {
			logError("xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL());
			logError(ce.getMessage(), ce);
			// Returns status as it stood when the exception occurred.
			return status;
		} catch (Exception e) {
			logError(e, "xroute_xrouteftp_failed", "delete", e.getMessage());
			return status;
		}

		logger.debug("file rename complete.");
		logger.debug("iXroute rename successfull.");
		// On success status holds the value set during the last reply, normally OK, or 0 after a
		// faex: line.
		return status;
	}
}
