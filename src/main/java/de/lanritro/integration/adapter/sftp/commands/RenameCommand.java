/*
 * Renames files on an SFTP server by sending the request to an HTTP servlet on the configured web
 * container and reading its line-based reply. execute first builds an SFTPparameters from the
 * action map, then hands it to rename. rename runs up to the configured number of attempts and
 * sets the status for each one. execute and rename both write the shared status field, and a
 * caller reads it through getStatus after execute returns. execute returns an error document only
 * when parameter setup fails; otherwise it returns null.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteSFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class RenameCommand implements Command {

	private static final Logger LOGGER = LoggerFactory.getLogger(RenameCommand.class);
	private static final ResourceBundle BUNDLE= ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	/**
	 * Result of the last execute, read by getStatus; rename resets it at the start of each
	 * attempt.
	 */
	private int status = XrouteSFTP.STATUS_OK;
	/**
	 * Sent to the servlet as the debug query value.
	 */
	private final boolean DEBUG=false;

	/**
	 * On a parameter failure this sets STATUS_ERROR and returns a document holding the exception
	 * text. Otherwise it runs rename, and the outcome is available only through getStatus.
	 */
	@Override
	public X4Document execute(Map parameters) {
		SFTPparameters sftpParams=null;
		try {
			sftpParams=new SFTPparameters(parameters);
		} catch (MissingParameterException mpe) {

			// matches needs the whole message to equal "webPort". SFTPparameters throws exactly
			// that message when the web container URL cannot be read, so it is logged as a warning
			// with the stack trace. Any other missing key is logged as an error with the action
			// label.
			if ( mpe.getMessage().matches("webPort")) {
				LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"), mpe);
			} else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), mpe.getMessage()));
			}
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);

		} catch (Exception e) {
			LOGGER.error(BUNDLE.getString("general_param_init_error"),e);
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}

		// Returning null below is the normal path; callers must check getStatus to know whether
		// the rename worked.
		status = rename(sftpParams);

		return null;
	}



	/**
	 * Makes one HTTP request per attempt and interprets each reply line by its five-character tag.
	 * For example, with trialNr 3, attempts 0, 1 and 2 are possible. If attempt 1 reports the OK
	 * position, startNr becomes 1 + 3 = 4 and the loop ends after that reply is read.
	 */
	private int rename(SFTPparameters params) {

		try {

			boolean done = false;
			// If trialNr is zero or negative, no attempt runs, done stays false and the method
			// returns STATUS_ERROR.
			for (int startNr = 0; startNr < params.getTrialNr(); startNr++) {
				// Reset per attempt so that error lines from an earlier attempt do not decide the
				// result of a later one.
				status = XrouteSFTP.STATUS_OK;
				if (startNr > 0) {
					// Shows the 1-based number of the attempt, starting from the second.
					LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_delete"), String.valueOf(startNr + 1)));
				}
				// The parameter values arrive already URL-encoded. userid, privatekey and
				// remoteFile are appended only when present. trialNr carries the zero-based index
				// of the current attempt.
				String str_url = params.getWebContainerURL() + "/" + Keywords.INSTANCENAME + "/SFTP/sftprename?host="
						+ params.getHost() + "&port=" + params.getPort() + "&login=" + params.getLogin()
						+ "&password=" + params.getPassword()
						+ (params.getUserID() == null ? "" : ("&userid=" + params.getUserID()))
						+ (params.getPrivateKey() == null ? "" : ("&privatekey=" + params.getPrivateKey()))
						+ "&dir=" + params.getDir() + "&timeout=" + params.getTimeout()
						+ (params.getRemoteFileName() == null ? "" : ("&remoteFile=" + params.getRemoteFileName()))
						+ "&filter=" + params.getFilter() + "&debug=" + DEBUG + "&trialNr=" + startNr
						+ "&time_delay=" + params.getTime_delay();
				// URLEncoder turns spaces into '+', so any space left here comes from the
				// unencoded web container URL or instance name.
				str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");
				LOGGER.debug("starting rename ...");

				HttpURLConnection connection = HttpURLConnectionFactory.createConnection(str_url);

				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String inputLine = "";

				// Every line is expected to start with a tag such as "posi:"; substring(5) strips
				// that tag.
				while ((inputLine = in.readLine()) != null) {
					LOGGER.debug(inputLine);

					if (inputLine.startsWith("file:")) {
						LOGGER.debug(inputLine.substring(5));
					} else if (inputLine.startsWith("posi:")) {
						String s_position = inputLine.substring(5);
						// The first branch whose code appears anywhere in the text wins, so the
						// order of these checks decides which timeout message is logged.
						if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_BEFORE_STARTING)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_AFTER_CONNECT)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_AFTER_LOGIN)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_AFTER_SETTINGS)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_AFTER_TRANSFER)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_AFTER_RENAME)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_AFTER_QUIT)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC.getActionLabel()));
						} else if (s_position.indexOf(Integer.toString(XrouteSFTP.STATUS_OK)) != -1) {
							// Pushing startNr past the limit stops any further attempt, but the
							// rest of this reply is still read and can still set an error status.
							startNr = startNr + params.getTrialNr();
							done = true;
						}

					} else if (inputLine.startsWith("stat:")) {

						String s_status = inputLine.substring(5);
						// An error status is recorded but reading continues, so later lines are
						// still logged.
						if (s_status.indexOf(Integer.toString(XrouteSFTP.STATUS_ERROR)) != -1) {
							status = XrouteSFTP.STATUS_ERROR;
						} else if (s_status.indexOf(Integer.toString(XrouteSFTP.STATUS_NO_FILE)) != -1) {
							// When no file matches, the method ends at once with 0 and skips the
							// done check and any remaining attempts.
							in.close();
							connection.disconnect();
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), params.getFilter()));
							status = 0;
							return status;
						}

					} else if (inputLine.startsWith("ftpe:")) {
						// The "ftpe:", "ioex:" and "alle:" tags are all reported the same way and
						// mark the attempt as failed.
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine.substring(5)));
						status = XrouteSFTP.STATUS_ERROR;
					} else if (inputLine.startsWith("ioex:")) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine.substring(5)));
						status = XrouteSFTP.STATUS_ERROR;
					} else if (inputLine.startsWith("alle:")) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine.substring(5)));
						status = XrouteSFTP.STATUS_ERROR;
					} else {
						// Any line without a known tag also marks the attempt as failed.
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), "Unexpected: " + inputLine));
						status = XrouteSFTP.STATUS_ERROR;
					}

				} // while

				// Closed before the next attempt opens a new connection.
				in.close();
				connection.disconnect();
			}

			// No attempt reported the OK position, so the result is an error even if no error line
			// arrived.
			if (!done) {
				status = XrouteSFTP.STATUS_ERROR;
				return status;
			}
			// The attempt that reported OK also sent an error line.
			if (status == XrouteSFTP.STATUS_ERROR)
				return status;

		} catch (X4ConfigurationException ce) {
			// A configuration failure is reported against the web container URL that was being
			// called.
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), params.getWebContainerURL()));
			LOGGER.error(ce.getMessage(), ce);
			status = XrouteSFTP.STATUS_ERROR;
			return status;

		} catch (IOException e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "delete",
					e.getMessage()), e);
			status = XrouteSFTP.STATUS_ERROR;
			return status;

		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "delete",
					e.getMessage()), e);
			status = XrouteSFTP.STATUS_ERROR;
			return status;
		}
		// Reached only when an attempt reported OK and the status is not an error.
		LOGGER.debug("file rename complete.");
		LOGGER.debug("iXroute rename successfull.");
		return status;
	}

	/**
	 * Holds STATUS_OK until execute has run.
	 */
	@Override
	public int getStatus() {
		return status;
	}

}
