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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DeleteCommand delete one or more files specified by a filter parameter on a remote ftp or sftp server.
 * <br>
 * <p>
 * In case that the deletion of a file fails, the delete command will try it as many times as the trial number
 * parameter defines. The delay between the trials is passed on as <code>time_delay</code>.
 * </p>
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class DeleteCommand implements Command {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(DeleteCommand.class);

	/** The i18n Bundle reference. */
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	/** DEBUGGING: The Constant DEBUG. */
	private final boolean DEBUG = false;
	
	/** The status of the last delete operation. */
	private int status = XrouteSFTP.STATUS_OK;

	/**
	 * Instantiates a new delete command.
	 */
	public DeleteCommand() {

	}

	/**
	 * The execute() method is started out of the XrouteSFTP class and delete one or more files specified by a filter
	 * parameter on a remote ftp or sftp server.
	 * 
	 * @return null, or a document holding the error if the parameters could not be read
	 */
	public X4Document execute(Map parameters) {

		SFTPparameters sftpParams = null;
		try {
			sftpParams = new SFTPparameters(parameters);
		} catch (MissingParameterException mpe) {
			// matches needs the whole message to equal "webPort", so a missing web container URL
			// is logged as a warning rather than as a missing action parameter.
			if (mpe.getMessage().matches("webPort")) {
				LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"), mpe);
			} else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(),
						mpe.getMessage()));
			}
			status = XrouteSFTP.STATUS_ERROR;
			// Status is set to -1 before returning so getStatus reports the failure even though
			// the caller gets a document back.
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
		} catch (Exception e) {
			LOGGER.error(BUNDLE.getString("general_param_init_error"), e);
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}
		
		// now starting the delete command
		status = delete(sftpParams);

		// Success and handled failures both return null here; callers must read getStatus to tell
		// them apart.
		return null;
	}

	/**
	 * Delete all files on the ftp server specified by a name filter.
	 * 
	 * @param params a SFTPParameters object holding all nessessary informations about the remote system and handling
	 *        the command attributes
	 * @return 1 on success, 0 if no matching file was found, -1 on error
	 */
	private int delete(SFTPparameters params) {

		try {
			boolean done = false;
			HttpURLConnection connection;
			BufferedReader in;
			// Each pass is one request to the SFTP servlet, and the current trial number is sent
			// along with it; a trial number of 0 or less sends no request and ends with status -1.
			for (int startNr = 0; startNr < params.getTrialNr(); startNr++) {
				status = XrouteSFTP.STATUS_OK;
				if (startNr > 0) {
					
					// log the fail trial number
					LOGGER
						.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_delete"), String.valueOf(startNr + 1)));
				}
				
				// Every value goes through encode, so a null parameter is sent as the literal text
				// "null"; the optional user id, private key and remote file are left out entirely
				// when null.
				String str_url = params.getWebContainerURL() + "/" + Keywords.INSTANCENAME + "/SFTP/sftpdelete?host=" + params.getHost() + "&port="
						+ encode(params.getPort()) + "&login=" + params.getLogin() + "&password=" + params.getPassword()
						+ (params.getUserID() == null ? "" : "&userid=" + params.getUserID())
						+ (params.getPrivateKey() == null ? "" : "&privatekey=" + params.getPrivateKey())
						+ "&dir=" + params.getDir() + "&timeout=" + encode(params.getTimeout())
						+ (params.getRemoteFileName() == null ? "" : "&remoteFile=" + params.getRemoteFileName()) + "&filter="
						+ params.getFilter() + "&debug=" + DEBUG + "&trialNr=" + startNr + "&time_delay="
						+ encode(params.getTime_delay()) + "&max=" + encode(params.getMax());

				// Runs after URL encoding, which already turns spaces into "+", so this only
				// affects spaces in the web port prefix or the instance name.
				str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");

				LOGGER.debug("starting delete ...");
				connection = HttpURLConnectionFactory.createConnection(str_url);

				in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String inputLine = "";
				String strStatus;
				String strPosition;

				// The servlet answers with lines of a five character tag followed by a value;
				// substring(5) strips the tag.
				while ((inputLine = in.readLine()) != null) {
					LOGGER.debug(inputLine);

					if (inputLine.startsWith("file:")) {
						LOGGER.debug(inputLine.substring(5));
					} else if (inputLine.startsWith("posi:")) {

						strPosition = inputLine.substring(5);
						// The checks use indexOf, so a position text is matched by the first digit
						// tested in the order 9 down to 1; for example "19" hits the 9 branch and
						// is not taken as success.
						if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_BEFORE_STARTING)) != -1) {
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_CONNECT)) != -1) {
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_LOGIN)) != -1) {
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_SETTINGS)) != -1) {
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_TRANSFER)) != -1) {
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_RENAME)) != -1) {
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_QUIT)) != -1) {
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC.getActionLabel()));
						} else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_OK)) != -1) {
							// Prozess erfolgreich abgeschlossen
							startNr += params.getTrialNr();
							done = true;
						}
					} else if (inputLine.startsWith("stat:")) {
						strStatus = inputLine.substring(5);
						if (strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_ERROR)) != -1) {
							
							//general error
							status = XrouteSFTP.STATUS_ERROR;
							// A general error only records -1 and keeps reading, so a later
							// success position still sets done, and the -1 check after the loop
							// still returns failure.
							continue;
						} else if (strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_NO_FILE))!= -1) {

							//no matching file to delete found, no error nessesary
							in.close();
							connection.disconnect();
							LOGGER
								.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC
									.getActionLabel(), params.getFilter()));
							status = 0;
							return status;
						} 
					} else if (inputLine.startsWith("ftpe:")) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine
								.substring(5)));
						status = XrouteSFTP.STATUS_ERROR;
					} else if (inputLine.startsWith("ioex:")) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine
								.substring(5)));
						status = XrouteSFTP.STATUS_ERROR;
					} else if (inputLine.startsWith("alle:")) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine
								.substring(5)));
						status = XrouteSFTP.STATUS_ERROR;
					} else {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"),
								"Unexpected: " + inputLine));
						status = XrouteSFTP.STATUS_ERROR;
					}
				}
				in.close();
				connection.disconnect();
			}

			// Without a success position in any response the command fails, whatever status the
			// lines set.
			if (!done) {
				status = XrouteSFTP.STATUS_ERROR;
				return status;
			} 
				
			// A success position does not clear an error reported earlier in the same attempt, so the
			// earlier -1 wins.
			if (status == XrouteSFTP.STATUS_ERROR) {
				return status;
			}
			
			//1 == success 
		} catch (X4ConfigurationException ce) {
			LOGGER
				.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), params.getWebContainerURL()));
			LOGGER.error(ce.getMessage(), ce);
			status = XrouteSFTP.STATUS_ERROR;
			return status;
		} catch (IOException e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "delete", e.getMessage()), e);
			status = XrouteSFTP.STATUS_ERROR;
			return status;
		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "delete", e.getMessage()), e);
			status = XrouteSFTP.STATUS_ERROR;
			return status;
		}

		LOGGER.debug("file delete complete.");
		LOGGER.debug("iXroute delete successfull.");
		// Reached only when done is true and no line set -1; status then keeps its initial value
		// 1.
		return status;
	}

	/**
	 * Encodes a value for use as a URL query parameter.
	 */
	private static String encode(Object value) throws UnsupportedEncodingException {
		// String.valueOf turns null into the text "null" instead of throwing.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Gets the status of the last delete operation.
	 * 
	 * @return the status declared in the internal variable
	 */
	public int getStatus() {
		return this.status;
	}

}
