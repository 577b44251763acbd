/*
 * Fetches a remote directory listing through an HTTP servlet and returns it as an XML document.
 * execute turns the raw parameter map into FTPparameters and hands them to list, which calls the
 * servlet's ftpdir path up to the configured number of trials and reads the reply line by line.
 * Prefixed lines carry error codes, an end-of-listing marker or timing figures, and every other
 * line is collected as listing text that is later parsed as XML. The inherited status field
 * records the outcome alongside the returned document, which is null on connection, servlet or
 * parse failures.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

import org.dom4j.Document;
import org.slf4j.LoggerFactory;

/**
 * ListCommand describes the ListCommand.
 * 
 */

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ListCommand extends Command

{

	/**
	 * Creates a new ListCommand with logging and ResourceBundle
	 * 
	 */

	public ListCommand() {
		// Passes a class-specific logger and the general message bundle to Command, whose log
		// helpers resolve the message keys used below.
		super(LoggerFactory.getLogger(ListCommand.class),
				ResourceBundle.getInstance("de/lanritro/integration/general_bundle"));
	}


	/**
	 * execute the ListCommand
	 * check parameter and call the list function
	 * @param params Parameter
	 * 
	 * @return X4Document filelist
	 */

	@Override
	public X4Document execute(Map<String, Object> params) {

		X4Document doc = null;
		FTPparameters ftpParams = null;
		try {
			ftpParams = new FTPparameters(params);
		} catch (MissingParameterException mpe) {
			// String.matches needs the whole message to match, so only a message of exactly
			// webPort is logged as a warning about the web container URL; any other missing
			// parameter is logged as an error.
			if (mpe.getMessage().matches("webPort"))
				logWarn(mpe, "general_webcontainerurl_not_set");
			else
				logError("general_action_missing_parameter", MDC.getActionLabel(), mpe.getMessage());
			// Only the missing-parameter path sets status to error; the generic failure below
			// returns its error document without changing status.
			status = XrouteFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
		} catch (Exception e) {
			logError(e, "general_param_init_error");
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}

		doc = list(ftpParams);
		return doc;

	}


	private X4Document list(FTPparameters ftpParams) {

		Document doc = null;
		logger.debug("Preparing FTP client");

		// Variables
		StringBuilder fileList = new StringBuilder();
		String line = null;
		HttpURLConnection connection;
		String strUrl;

		try {
			BufferedReader in;

			// Status is reset to OK at the start of each attempt. With a trial count of 0 no
			// request is made and the empty fileList leads to the empty list result below.
			for (int startNr = 0; startNr < ftpParams.getTrialNr(); startNr++) {
				status = XrouteFTP.STATUS_OK;
				if (startNr > 0)
					logWarn("xroute_trying_list", String.valueOf(startNr + 1));

				// Remote folder
				strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftpdir", null, null);
				strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");
				logger.debug(strUrl);

				// Connection
				logger.debug("starting LIST ...");
				connection = HttpURLConnectionFactory.createConnection(strUrl);

				in = makeLineReader(connection);
				line = null;

				while ((line = in.readLine()) != null) {
					if (line.startsWith("ErrorPrintStreamLog:")) {
						// The prefix is 20 characters, so a length of 21 means exactly one
						// character follows, which is compared with the status codes; any other
						// length is taken as an error text and ends the command with null.
						if (line.length() != 21) {
							logError("xroute_ftp_general_connection_error", line.substring(20));
							return null;
						} else {

							// These codes only log a warning and reading goes on; if no listing
							// lines arrive, the loop makes another attempt.
							if (line.endsWith(String.valueOf(XrouteFTP.STATUS_BEFORE_STARTING)))
								logWarn("xroute_time_exceded", MDC.getActionLabel());

							if (line.endsWith(String.valueOf(XrouteFTP.STATUS_AFTER_CONNECT)))
								logWarn("xroute_time_exceded2", MDC.getActionLabel());

							if (line.endsWith(String.valueOf(XrouteFTP.STATUS_AFTER_LOGIN)))
								logWarn("xroute_time_exceded3", MDC.getActionLabel());

							if (line.endsWith(String.valueOf(XrouteFTP.STATUS_AFTER_SETTINGS)))
								logWarn("xroute_time_exceded4", MDC.getActionLabel());

							if (line.endsWith(String.valueOf(XrouteFTP.STATUS_AFTER_QUIT)))
								logWarn("xroute_time_exceded7", MDC.getActionLabel());

							// The no-file code returns null while status keeps the OK value set
							// for this attempt.
							if (line.endsWith(String.valueOf(XrouteFTP.STATUS_NO_FILE))) {
								logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), ftpParams.getFilter());
								return null;
							}
						}

					} else if (line.startsWith("NoMoreFiles")) {
						// The end marker yields an empty list root element and status 0, unlike
						// the null returned for the no-file code.
						status = 0;
						logger.warn("No more files in directory!");
						return X4DocumentFactory.createX4Document(DOM4jUtils.createDocumentWithRootElement("list"));
					} else if (line.startsWith("totalConnectionTime:")) {
						logger.debug("Total FTP connection time: "
								+ line.substring("totalConnectionTime:".length()) + " ms.");
					} else if (line.startsWith("transferConnectionTime:")) {
						logger.debug("File transfer connection time: "
								+ line.substring("transferConnectionTime:".length()) + " ms.");
					} else if (line.startsWith("transferedFileSize:")) {
						logger.debug("File size: "
								+ line.substring("transferedFileSize:".length()) + " bytes.");
					} else {
						// The first data line pushes startNr past the trial count so no further
						// attempt follows, while the inner loop still reads the rest of this
						// reply. For example, with 3 trials and data on attempt 0, startNr becomes
						// 3, the loop increment makes it 4, and the loop ends.
						startNr = startNr + ftpParams.getTrialNr();
						fileList.append(line);
						fileList.append("\n");
					}
				}

				in.close();
				connection.disconnect();

			}
		} catch (X4ConfigurationException ce) {
			logError("xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL());
			logError(ce.getMessage());
			return null;
		} catch (Exception e) {
			logError(e, "xroute_xrouteftp_failed", "deldir", e.getMessage());
			return null;
		}

		// A reply with no data lines or only whitespace gives status 0 and an empty list root
		// element instead of a parse.
		if (fileList.toString().trim().isEmpty()) {
			logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), ftpParams.getFilter());
			status = 0;
			try {
				doc = DOM4jUtils.createDocumentWithRootElement("list");
			} catch (Exception e) {
				logError(e, "xroute_xrouteftp_failed", "list", e.getMessage());
				return null;
			}
		} else {
			try {
				// The collected lines must form one well-formed XML document; if parsing fails,
				// null is returned.
				doc = DOM4jUtils.parseText(fileList.toString());
			} catch (Exception e) {
				logError(e, "xroute_xrouteftp_failed", "list", e.getMessage());
				return null;
			}
		}

		logger.debug("file list complete.");
		logger.debug("Xroute list successfull.");
		return X4DocumentFactory.createX4Document(doc);
	}

	/**
	 * Decodes the reply with the charset named in the Content-Encoding header when one is present,
	 * otherwise with the platform default charset.
	 */
	private BufferedReader makeLineReader(HttpURLConnection connection) throws IOException {
		BufferedReader in = null;
		if (connection.getContentEncoding() != null) {

			in = new BufferedReader(new InputStreamReader(connection.getInputStream(),
					connection.getContentEncoding()));

		} else {
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		}
		return in;
	}

}
