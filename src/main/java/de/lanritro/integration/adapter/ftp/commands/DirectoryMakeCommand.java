/*
 * Creates a remote FTP directory by calling a servlet over HTTP and reading its line-based reply,
 * in the same way as DirectoryDeleteCommand but against the mkdir servlet path. execute builds
 * FTPparameters and returns an error document on failure; otherwise mkdir checks that a directory
 * name was given, then retries the call up to getTrialNr() times. A "posi:" line matching
 * STATUS_OK stops the retries, and the outcome is left in the inherited status field.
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

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DirectoryMakeCommand extends Command {

	public DirectoryMakeCommand() {
		super(LoggerFactory.getLogger(DirectoryMakeCommand.class), ResourceBundle.getInstance("de/lanritro/integration/general_bundle"));
	}

	/**
	 * Returns an error document only when parameter setup fails; a completed mkdir run returns
	 * null, with the result held in status.
	 */
	@Override
	public X4Document execute(Map<String, Object> requestInfos) {

		// initialize parameter
		FTPparameters ftpParams = null;

		try {

			ftpParams = new FTPparameters(requestInfos);

		} catch (MissingParameterException mpe) {
			// Only an exception message of exactly "webPort" counts as a missing web container URL
			// and is logged as a warning.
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

		mkdir(ftpParams);

		return null;
	}

	/**
	 * Split into two try blocks, so that a failed name check logs a parameter error and never
	 * reaches the HTTP loop.
	 */
	private void mkdir(FTPparameters ftpParams) {
		try {
			logger.debug("Preparing FTP client");

			// The directory name comes from the "documentname" map entry, already URL-encoded by
			// FTPparameters; a null or empty name stops the command before any request is made.
			if (ftpParams.getRemoteFileName() == null || ftpParams.getRemoteFileName().length() == 0) {
				logError("general_action_missing_parameter", MDC.getActionLabel(), "documentname");
				return;
			}
		} catch (Exception e) {
			logError("general_param_init_error");
			return;
		}

		try {
			boolean done = false;
			int startNr = 0;
			// Same retry scheme as deldir: status resets to STATUS_OK on each attempt, and a
			// success position pushes startNr past trialNr to end the loop.
			while (startNr < ftpParams.getTrialNr()) {
				status = XrouteFTP.STATUS_OK;
				if (startNr > 0) {
					logWarn("xroute_trying_delete", String.valueOf(startNr + 1));
				}
				String strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftpmkdir", null, null);
				strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");

				logger.debug("starting mkdir ...");
				HttpURLConnection connection = HttpURLConnectionFactory.createConnection(strUrl);

				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String inputLine = "";

				while ((inputLine = in.readLine()) != null) {
					logger.debug(inputLine);
					if (inputLine.startsWith("file:")) {
						logger.debug(inputLine.substring(5));
					} else if (inputLine.startsWith("totalConnectionTime:")) {
						logger.debug("Total FTP connection time: " + inputLine.substring("totalConnectionTime:".length()) + " ms.");
					} else if (inputLine.startsWith("transferConnectionTime:")) {
						logger.debug("File transfer connection time: " + inputLine.substring("transferConnectionTime:".length()) + " ms.");
					} else if (inputLine.startsWith("transferedFileSize:")) {
						logger.debug("File size: " + inputLine.substring("transferedFileSize:".length()) + " bytes.");
					} else if (inputLine.startsWith("posi:")) {
						String strPosition = inputLine.substring(5);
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
							startNr += ftpParams.getTrialNr(); // finish the loop
							done = true;
						}
					} else if (inputLine.startsWith("stat:")) {
						String strStatus = inputLine.substring(5);
						if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_ERROR)) != -1) { // error
							status = XrouteFTP.STATUS_ERROR;
						} else if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_NO_FILE)) != -1) {
							// nothing to do
							in.close();
							connection.disconnect();
							// Unlike deldir, this warning reports the filter, not the directory
							// name.
							logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), ftpParams.getFilter());
							status = 0;
							return;
						}
					} else if (inputLine.startsWith("ftpe:")) { // FTP error
						logError("xroute_ftp_general_connection_error", inputLine.substring(5));
					} else if (inputLine.startsWith("faex:")) { // FTP error
						// An "already exists" reply is a warning with status 0; reading goes on,
						// and only a success position sets done.
						logWarn("xroute_ftp_dir_exists", inputLine.substring(5));
						status = 0;
					} else if (inputLine.startsWith("ioex:")) { // FTP error
						logError("xroute_ftp_general_connection_error", inputLine.substring(5));
					} else if (inputLine.startsWith("alle:")) { // FTP error
						logError("xroute_ftp_general_connection_error", inputLine.substring(5));
					} else {
						logError("xroute_ftp_general_connection_error", "Unexpected: " + inputLine);
					}
				}
				in.close();
				connection.disconnect();
				startNr++;
			}
			// No success position in any attempt, including trialNr of 0, leaves the command in
			// STATUS_ERROR.
			if (!done) {
				status = XrouteFTP.STATUS_ERROR;
				return;
			} else if (status == XrouteFTP.STATUS_ERROR) {
				return;
			}

		} catch (X4ConfigurationException ce) {
			logError("xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL());
			logError(ce.getMessage(), ce);

			return;
		} catch (Exception e) {
			logError(e, "xroute_xrouteftp_failed", "mkdir", e.getMessage());

			return;
		}

		logger.debug("Directory " + ftpParams.getRemoteFileName() + " successfully created.");

	}
}
