/*
 * Asks an SFTP servlet in the web container to create a directory and turns its line-based reply
 * into an integer status. execute first builds SFTPparameters from the raw map. If that fails, it
 * returns a document holding the exception text; otherwise it runs mkdir and returns null, so
 * callers read the outcome through getStatus. mkdir opens one HTTP connection per trial and reads
 * the reply line by line by its five-character tag, updating the shared status field as it goes. A
 * trial whose reply carries the success code ends the trial loop.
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
 * creates a directory on an SFTP server via the SFTP servlet
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class DirectoryMakeCommand implements Command {

	/* logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryMakeCommand.class);

    /* default resource bundle */
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

    /* status flag */
    private int status = XrouteSFTP.STATUS_OK;

    /* debug flag */
    private final boolean DEBUG = false;

    /**
     * executes directory mkdir
     */
    @Override
	public X4Document execute(Map parameters) {
		// Parameter validation happens in the SFTPparameters constructor, and any failure there
		// stops before a connection is opened.
		SFTPparameters sftpParams = null;

		try {
			sftpParams = new SFTPparameters(parameters);
		} catch (MissingParameterException mpe) {
			// String.matches tests the whole message against the pattern, so only a message that
			// is exactly webPort takes the warning branch. Any other missing parameter is logged
			// as an error with the action label.
			if (mpe.getMessage().matches("webPort")) {
				LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"), mpe);
			} else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), mpe.getMessage()));
			}
			status = XrouteSFTP.STATUS_ERROR;
			// The error path returns a document built from the exception text, while the success
			// path returns null, so a non-null result signals a parameter problem.
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
		} catch (Exception e) {
			LOGGER.error(BUNDLE.getString("general_param_init_error"), e);
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}

		// mkdir writes the status field during its run and also returns the final value, so the
		// assignment here keeps the two equal.
		status = mkdir(sftpParams);
		return null;
	}

    /**
     * @return the resulting status
     */
    private int mkdir(SFTPparameters params) {

        try {
            // done becomes true only when a posi: line contains the success code. Without it the
            // method ends with STATUS_ERROR even if no error line was seen.
            boolean done = false;
            // Each pass is one request, and startNr also goes into the URL as trialNr. If
            // getTrialNr() is zero or negative, no request is made, done stays false and the
            // result is STATUS_ERROR.
            for (int startNr = 0; startNr < params.getTrialNr(); startNr++) {
                // Resetting on each pass keeps an error from an earlier attempt from deciding a
                // later one, because only the last trial's status is checked after the loop.
                status = XrouteSFTP.STATUS_OK;
                if (startNr > 0) {
                    LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_delete"), String.valueOf(startNr + 1)));
                }

                // Port, timeout and time_delay go through encode, while host, login, password, dir
                // and the optional userid, privatekey and remoteFile are concatenated as given.
                // The optional three are left out entirely when they are null.
                String str_url = params.getWebContainerURL() + "/" + Keywords.INSTANCENAME
                  + "/SFTP/sftpmkdir?"
                  + "host=" + params.getHost()
                  + "&port=" + encode(params.getPort())
                  + "&login=" + params.getLogin()
                  + "&password=" + params.getPassword()
                  + (params.getUserID() == null ? "" : "&userid=" + params.getUserID())
                  + (params.getPrivateKey() == null ? "" : "&privatekey=" + params.getPrivateKey())
                  + "&dir=" + params.getDir()
                  + (params.getRemoteFileName() == null ? "" : "&remoteFile=" + params.getRemoteFileName())
                  + "&timeout=" + encode(params.getTimeout())
                  + "&debug=" + DEBUG
                  + "&trialNr=" + startNr
                  + "&time_delay=" + encode(params.getTime_delay());

                // Applied to the whole assembled URL string, including the parts encode already
                // handled.
                str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");

                LOGGER.debug("starting mkdir ...");
                HttpURLConnection connection = HttpURLConnectionFactory.createConnection(str_url);

                // InputStreamReader is given no charset here, so the reply is decoded with the
                // platform default.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String inputLine = "";
                while((inputLine = in.readLine()) != null) {
                    LOGGER.debug(inputLine);
                    // Each reply line starts with a five-character tag that substring(5) strips.
                    // Lines with no known tag fall to the final else and mark the trial as failed.
                    if (inputLine.startsWith("file:")) {
                        LOGGER.debug(inputLine.substring(5));

                    } else if (inputLine.startsWith("posi:")) {

                        /* position codes 9..3 report timeouts, 1 reports success */
                        String strPosition = inputLine.substring(5);
                        // Matching is by containment via indexOf, so the first constant in this
                        // else-if chain whose text appears anywhere in the line wins. Reordering
                        // the checks can change which branch a line takes. Each timeout branch
                        // only logs and leaves status unchanged.
                        if (strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_BEFORE_STARTING)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_CONNECT)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_LOGIN)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_SETTINGS)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_TRANSFER)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_RENAME)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_QUIT)) != -1) {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC.getActionLabel()));

                        } else if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_OK)) != -1) {

                            // Adding trialNr pushes startNr past the loop bound, so no further
                            // trial starts after this reply. For example, with trialNr 3 and
                            // startNr 0, startNr becomes 3, then 4 after the increment, and the
                            // loop exits. Reading continues to the end of the reply, so a later
                            // error line can still set STATUS_ERROR.
                            startNr += params.getTrialNr();
                            done = true;
                        }

                    } else if (inputLine.startsWith("stat:")) {
                        String strStatus = inputLine.substring(5);
                        // The error code is checked first, so a stat: text containing both codes
                        // counts as an error, not as no-file.
                        if(strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_ERROR)) != -1) {
                            status = XrouteSFTP.STATUS_ERROR;

                        } else if(strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_NO_FILE)) != -1) {
                            // The no-file case returns 0 at once and bypasses the done check, so
                            // it ends all trials without a success marker.
                            in.close();
                            connection.disconnect();

                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), params.getFilter()));
                            status = 0;
                            return status;
                        }

                    } else if (inputLine.startsWith("ftpe:")) {
                        // ftpe:, ioex: and alle: lines are handled alike: the text after the tag
                        // is logged, the trial is marked failed and reading goes on.
                        LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine.substring(5)));
                        status = XrouteSFTP.STATUS_ERROR;

                    } else if(inputLine.startsWith("ioex:")) {
                        LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine.substring(5)));
                        status = XrouteSFTP.STATUS_ERROR;

                    } else if(inputLine.startsWith("alle:")) {
                        LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), inputLine.substring(5)));
                        status = XrouteSFTP.STATUS_ERROR;

                    } else {
                        LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), "Unexpected: " + inputLine));
                        status = XrouteSFTP.STATUS_ERROR;
                    }
                }
                // Each trial closes its own reader and connection before the next one opens.
                in.close();
                connection.disconnect();
            }

            // The missing success marker is checked before the status, so a run with no success
            // line is an error even if status is still STATUS_OK.
            if (!done) {
                status = XrouteSFTP.STATUS_ERROR;
                return status;
            }

            // An error line that arrived after the success marker in the last trial ends the
            // method here, before the completion debug lines.
            if (status == XrouteSFTP.STATUS_ERROR) {
                return status;
            }

		} catch (X4ConfigurationException ce) {
            // Logs the web container URL the request was aimed at, then the exception with its
            // stack trace.
            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), params.getWebContainerURL()));
            LOGGER.error(ce.getMessage(), ce);
            status = XrouteSFTP.STATUS_ERROR;
            return status;

		} catch (IOException e) {
			// IOException also covers the UnsupportedEncodingException declared by encode. Each
			// catch sets STATUS_ERROR and differs only in what it logs.
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "mkdir", e.getMessage()), e);
            status = XrouteSFTP.STATUS_ERROR;
            return status;

		} catch (Exception e) {
			LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "mkdir", e.getMessage()), e);
            status = XrouteSFTP.STATUS_ERROR;
            return status;
		}

        LOGGER.debug("file delete complete.");
        LOGGER.debug("iXroute delete successfull.");

        // Reached only when done is true and status is not STATUS_ERROR.
        return status;
    }

    private static String encode(Object value) throws UnsupportedEncodingException {
        // String.valueOf turns a null value into the text null before encoding. URLEncoder then
        // form-encodes as UTF-8, so a space becomes +.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @Override
    public int getStatus() {
        // Holds the result of the latest execute, and is STATUS_OK before any call.
        return status;
    }
}
