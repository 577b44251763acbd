/*
 * Removes a remote directory by calling a servlet over HTTP and parsing its line-tagged reply.
 * execute builds SFTPparameters from the map; rmdir then sends up to trialNr requests, each
 * carrying its attempt number, and reads lines prefixed posi:, stat:, ftpe: and so on. The status
 * field is shared: rmdir rewrites it per attempt and per line, execute stores the final result,
 * and getStatus returns it, so getStatus is meaningful only after execute. Missing or invalid
 * parameters are returned as an error document instead of only a status.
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds the outcome of its latest execute call in status; the repository hands out a
 * fresh instance per lookup, so results of separate requests stay apart.
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class DirectoryDeleteCommand implements Command {
	
	/** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryDeleteCommand.class);

    /** The i18n Bundle reference. */
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
    
    /** DEBUGGING: The Constant DEBUG. */
    private final boolean DEBUG = false;
    
    /** The status of the last rmdir operation. */
	private int status = XrouteSFTP.STATUS_OK;
	
	/**
	 * The Constructor.
	 */
	public DirectoryDeleteCommand() {
		
	}

	/**
	 * The execute() method is started out of the XrouteSFTP class and removes a directory on a remote ftp or sftp
	 * server.
	 * 
	 * @return null, or a document holding the error if the parameters could not be read
	 */
	public X4Document execute(Map parameters) {
	
		// Null until the constructor succeeds; both catch blocks return, so rmdir only ever sees a
		// fully built parameter object.
		SFTPparameters sftpParams = null;
		try {
			sftpParams = new SFTPparameters(parameters);
		} catch (MissingParameterException mpe) {
			// String.matches tests the whole message against the pattern, so this branch is taken
			// only when the message is exactly webPort; any other missing parameter is logged as
			// an error with the action label.
			if (mpe.getMessage().matches("webPort")) {
				LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"), mpe);
			} else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(),
						mpe.getMessage()));
			}
			// An unreadable parameter set counts as a failed action: status becomes STATUS_ERROR
			// and the exception text is returned as a UTF-8 document for the caller.
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
		} catch (Exception e) {
			// Any other construction failure takes the same path as a missing parameter, but logs
			// the generic initialisation message with the stack trace.
			LOGGER.error(BUNDLE.getString("general_param_init_error"), e);
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}

		// now starting the rmdir command
		status = rmdir(sftpParams);
		
		// Success, no-match and rmdir failures all return null; the caller must read getStatus to
		// tell them apart.
		return null;
    }
	
	/**
	 * Remove a directory from remote ftp or sftp server identified by the remote file name parameter.
	 * 
	 * @param params a SFTPParameters object holding all nessessary informations about the remote system and handling
	 *        the command attributes
	 * @return 1 on success, 0 if nothing matching was found, -1 on error
	 */
    private int rmdir(SFTPparameters params) {

        // One try block covers all attempts, so an exception from any request, such as a refused
        // connection, ends every remaining attempt instead of starting the next one.
        try {
            boolean done = false;
            HttpURLConnection connection;
            BufferedReader in;
            // Attempts run from 0 to trialNr - 1: with trialNr 3, at most three requests go out. A
            // trialNr of 0 or less sends none and ends with an error because done stays false.
            for (int startNr = 0; startNr < params.getTrialNr(); startNr++) {
                // Resetting here means an error seen in a failed earlier attempt does not leak
                // into the result of a later one.
                status = XrouteSFTP.STATUS_OK;
                // Only repeats are logged, with a one-based count: the second request logs 2.
                if (startNr > 0) {
                    
                    // log the fail trial number
                    LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_delete"), String.valueOf(startNr + 1)));
                }

                // Only port, timeout, time_delay and the recursive flag (taken from getDelete) are
                // URL-encoded. Host, login, password, userid, privatekey, dir and remoteFile are
                // appended as given, and userid and privatekey are left out when null. The attempt
                // number is sent as trialNr, and the delay between attempts is passed to the
                // servlet as time_delay; this loop itself does not wait.
                String str_url = params.getWebContainerURL() + "/" + Keywords.INSTANCENAME + "/SFTP/sftprmdir?host=" + params.getHost() + "&port="
                        + encode(params.getPort()) + "&login=" + params.getLogin() + "&password=" + params.getPassword()
                        + (params.getUserID() == null ? "" : "&userid=" + params.getUserID())
                        + (params.getPrivateKey() == null ? "" : "&privatekey=" + params.getPrivateKey()) + "&dir="
                        + params.getDir() + "&remoteFile=" + params.getRemoteFileName() + "&timeout="
                        + encode(params.getTimeout()) + "&debug=" + DEBUG + "&trialNr=" + startNr + "&time_delay="
                        + encode(params.getTime_delay()) + "&recursive=" + encode(params.getDelete());

                // Spaces left after concatenation, for example in dir or remoteFile, become %20 so
                // that the request URL holds no raw space.
                str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");

                LOGGER.debug("starting rmdir ...");
                // Opening the input stream issues the request; an I/O failure at that point
                // surfaces as an exception handled by the catch blocks below, not as a reply line.
                connection = HttpURLConnectionFactory.createConnection(str_url);

                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputLine = "";
                String strPosition;
                String strStatus;
                // Each reply line starts with a five-character tag, which substring(5) strips. A
                // line without a known tag marks the attempt as failed, but reading continues to
                // the end of the stream.
                while ((inputLine = in.readLine()) != null) {
                    LOGGER.debug(inputLine);
                    if (inputLine.startsWith("file:")) {
                        LOGGER.debug(inputLine.substring(5));
                    } else if (inputLine.startsWith("posi:")) {
                        strPosition = inputLine.substring(5);
                        // Position codes are matched by searching for their decimal text, and the
                        // first matching branch wins, so the order of these checks decides which
                        // message is logged. Only the STATUS_OK position ends the retries; the
                        // other positions just warn.
                        if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_BEFORE_STARTING)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_CONNECT)) != -1) {
                            LOGGER
                                    .warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC
                                            .getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_LOGIN)) != -1) {
                            LOGGER
                                    .warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC
                                            .getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_SETTINGS)) != -1) {
                            LOGGER
                                    .warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), MDC
                                            .getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_TRANSFER)) != -1) {
                            LOGGER
                                    .warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), MDC
                                            .getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_RENAME)) != -1) {
                            LOGGER
                                    .warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC
                                            .getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_QUIT)) != -1) {
                            LOGGER
                                    .warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC
                                            .getActionLabel()));
                        } else if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_OK)) != -1) {
                            // Prozess erfolgreich abgeschlossen
                            startNr += params.getTrialNr();
                            // Adding trialNr pushes startNr past the loop bound, so no further
                            // attempt starts once the rest of this reply has been read; done
                            // records that the servlet reached the OK position.
                            done = true;
                        }
                    } else if (inputLine.startsWith("stat:")) {
                        strStatus = inputLine.substring(5);
                        // An error status is recorded, but reading goes on; a later OK position
                        // still ends the retries, and the check after the loop then returns the
                        // error.
                        if (strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_ERROR)) != -1) {
                        	status = XrouteSFTP.STATUS_ERROR;
                        } else if (strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_NO_FILE))!= -1) {
                            //no matching file to delete found, no error nessesary
                            in.close();
                            connection.disconnect();
                            // A no-match status returns 0 at once and skips any remaining
                            // attempts; the warning names the filter parameter value.
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC
                                .getActionLabel(), params.getFilter()));
                            status = 0;
                            return status;
                        } else if (strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_DIR_NOT_EMPTY)) != -1) {
                            // directory is not empty
                        	in.close();
                            // A non-empty directory ends the command with STATUS_ERROR
                            // immediately, with no further attempts; the message names remoteFile.
                            connection.disconnect();
                            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_dir_not_empty"), params.getRemoteFileName()));
                            status = XrouteSFTP.STATUS_ERROR;
                            return status;
                            
                        }
                    } else if (inputLine.startsWith("ftpe:")) {
                        // The tagged servlet errors ftpe, ioex and alle each log the text after
                        // the tag and mark the attempt as failed, without stopping the read.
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
                // Reached after every attempt, including the one that saw OK; the no-match and
                // non-empty exits above close the stream themselves before returning.
                in.close();
                connection.disconnect();
            }

            // No attempt reached the OK position, whether the retries ran out or none ran, so the
            // result is an error regardless of the last status.
            if (!done) {
                status = XrouteSFTP.STATUS_ERROR;
                return status;
            }
            
            // An OK position does not clear an error reported earlier in the same reply, so that
            // error wins; otherwise status is still the STATUS_OK value set at the start of the
            // attempt.
            if (status == XrouteSFTP.STATUS_ERROR) {
            	return status;
            }
            
            //1 == success 
        } catch (X4ConfigurationException ce) {
            // A configuration exception is logged together with the web container URL, and the
            // command then ends with STATUS_ERROR.
            LOGGER
                    .error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), params.getWebContainerURL()));
            LOGGER.error(ce.getMessage(), ce);
            status = XrouteSFTP.STATUS_ERROR;
            return status;
        } catch (IOException e) {
            // I/O and other failures log the action name rmdir with the exception message and end
            // all attempts with STATUS_ERROR.
            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "rmdir", e.getMessage()), e);
            status = XrouteSFTP.STATUS_ERROR;
            return status;
        } catch (Exception e) {
            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "rmdir", e.getMessage()), e);
            status = XrouteSFTP.STATUS_ERROR;
            return status;
        }
        
        // Only the success path reaches these lines; every failure and the no-match case returned
        // earlier.
        LOGGER.debug("file delete complete.");
        LOGGER.debug("iXroute delete successfull.");
        return status;
    }
	
	/**
	 * Encodes a value for use as a URL query parameter.
	 */
	private static String encode(Object value) throws UnsupportedEncodingException {
		// String.valueOf turns null into the text null before encoding, so a missing setting is
		// sent as that word rather than failing here.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * returns the rmdir status of 1,0 or -1
	 * @return
	 * 			returns 1 if the operation was successfull
	 * 			returns 0 if nothing matching was found
	 * 			returns -1 if an error occured
	 */
    public int getStatus() {
		// Reports the value left by the latest execute; before any execute it is the initial
		// STATUS_OK.
		return this.status;
	}
	

}
