/*
 * Requests a directory listing from an SFTP servlet in the web container and returns it as an
 * X4Document. execute builds SFTPparameters from the raw map, returning a document with the
 * exception text if that fails, then hands over to list. list sends the request and sorts reply
 * lines into status lines, terminal markers and XML content, then parses the collected content
 * into a dom4j Document. Outcomes show in two places: the returned document, which is null for
 * errors and for a no-file result, and the status field exposed through getStatus.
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
import de.lanritro.integration.util.dom4j.DOM4jUtils;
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

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * lists the files of a directory on an SFTP server via the SFTP servlet
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ListCommand implements Command {

  /* logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(ListCommand.class);

  /* default resource bundle */
  private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

  /* status flag */
  private int status = XrouteSFTP.STATUS_OK;

  /* debug flag */
  private final boolean DEBUG = false;

  /**
   * executes file list on SFTP server
   */
  @Override
  public X4Document execute(Map parameters) {

		// Validation happens in the SFTPparameters constructor. A failure sets STATUS_ERROR and
		// returns a document with the exception text instead of a listing.
		SFTPparameters sftpParams = null;

		try {
			sftpParams = new SFTPparameters(parameters);
		} catch (MissingParameterException mpe) {
			// matches compares the whole message, so only a message that is exactly webPort is
			// logged as a warning.
			if (mpe.getMessage().matches("webPort")) {
				LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"), mpe);
			} else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), mpe.getMessage()));
			}
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
		} catch (Exception e) {
			LOGGER.error(BUNDLE.getString("general_param_init_error"), e);
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}

    /* send file list request */
    return list(sftpParams);
  }

  /**
   * lists the files of the given directory
   *
   * @return file list X4Document
   */
  private X4Document list(SFTPparameters params) {
    Document doc = null;
    // Collects content lines without separators. Whether it is empty after the loop decides
    // between a no-file result and parsing.
    StringBuffer lines = new StringBuffer();

    try {
      // If getTrialNr() is zero or negative, no request is made, lines stays empty and the method
      // ends in the no-file branch with status 0 and null.
      for (int startNr = 0; startNr < params.getTrialNr(); startNr++) {
        if (startNr > 0) {
          LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_list"), String.valueOf(startNr + 1)));
        }

        // Port, timeout and time_delay are encoded, while the other values, including filter, are
        // concatenated as given. userid and privatekey are omitted when null.
        String str_url = params.getWebContainerURL() + "/" + Keywords.INSTANCENAME
          + "/SFTP/sftpdir?"
          + "host=" + params.getHost()
          + "&port=" + encode(params.getPort())
          + "&login=" + params.getLogin()
          + "&password=" + params.getPassword()
          + (params.getUserID() == null ? "" : "&userid=" + params.getUserID())
          + (params.getPrivateKey() == null ? "" : "&privatekey=" + params.getPrivateKey())
          + "&dir=" + params.getDir()
          + "&timeout=" + encode(params.getTimeout())
          + "&filter=" + params.getFilter()
          + "&debug=" + DEBUG
          + "&trialNr=" + startNr
          + "&time_delay=" + encode(params.getTime_delay());

        str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");

        LOGGER.debug("starting LIST ...");

        HttpURLConnection connection = HttpURLConnectionFactory.createConnection(str_url);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

        String line = null;
        String okMarker = "";
        while((line = in.readLine()) != null) {
          LOGGER.debug(line);

          // The prefix is 20 characters long, so length 21 means exactly one character after it.
          // An empty suffix, at length 20, also takes the error branch, with an empty message.
          if (line.startsWith("ErrorPrintStreamLog:")) {

            /* a single trailing digit is a status code, anything longer is an error message */
            if (line.length() != 21) {
              LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), line.substring(20)));
              status = XrouteSFTP.STATUS_ERROR;
              connection.disconnect();

              return null;
            } else if (line.endsWith(String.valueOf(XrouteSFTP.STATUS_BEFORE_STARTING))) {
              LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));
            }

            if (line.endsWith(String.valueOf(XrouteSFTP.STATUS_AFTER_CONNECT))) {
              LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC.getActionLabel()));
            }

            if (line.endsWith(String.valueOf(XrouteSFTP.STATUS_AFTER_LOGIN))) {
              LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC.getActionLabel()));
            }

            if (line.endsWith(String.valueOf(XrouteSFTP.STATUS_AFTER_SETTINGS))) {
              LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), MDC.getActionLabel()));
            }

            if (line.endsWith(String.valueOf(XrouteSFTP.STATUS_AFTER_QUIT))) {
              LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC.getActionLabel()));
            }

            // No-file is the only status code here that ends the method. The timeout codes only
            // log and fall through to continue.
            if (line.endsWith(String.valueOf(XrouteSFTP.STATUS_NO_FILE))) {
              LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), params.getFilter()));

              connection.disconnect();
              status = 0;
              return null;
            }
            // continue skips the startNr bump below, so status lines alone neither end the trial
            // loop nor enter the content buffer.
            continue;

          } else if(line.startsWith("NoMoreFiles")) {

            in.close();
            connection.disconnect();
            status = 0;
            LOGGER.warn("No more files in directory!");
            // NoMoreFiles yields a document with an empty list root and status 0. By contrast, the
            // no-file status code returns null.
            return X4DocumentFactory.createX4Document(
              doc = DOM4jUtils.createDocumentWithRootElement("list"), "UTF-8", "text/xml");

          } else if(line.startsWith("NoSuchDirectory")) {

            in.close();
            connection.disconnect();
            status = XrouteSFTP.STATUS_ERROR;
            LOGGER.error("Directory doesn't exist!");
            return null;
          }

          // Any line reaching this point, OK or content, pushes startNr past the bound, so no
          // further trial starts after this reply. For example, trialNr 2 turns startNr 0 into 2,
          // then 3 after the increment.
          startNr += params.getTrialNr();

          // The OK line itself is kept out of the XML content.
          if (line.startsWith("OK")) {
            okMarker = "OK";
          } else {
            lines.append(line);
          }
        }
        LOGGER.debug(lines.toString());

        // okMarker is either empty or OK, so this rejects any reply without an OK line, logs the
        // content collected so far and returns null.
        if (!okMarker.endsWith("OK")) {
          in.close();
          connection.disconnect();

          LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), lines.toString()));
          status = XrouteSFTP.STATUS_ERROR;
          return null;
        }
        in.close();
        connection.disconnect();
      }
    } catch (X4ConfigurationException ce) {
      // Each catch sets STATUS_ERROR and returns null, differing only in what it logs. IOException
      // also covers the UnsupportedEncodingException declared by encode.
      LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), params.getWebContainerURL()));
      LOGGER.error(ce.getMessage(), ce);
      status = XrouteSFTP.STATUS_ERROR;
      return null;

    } catch(IOException e) {
      LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "list", e.getMessage()), e);
      status = XrouteSFTP.STATUS_ERROR;
      return null;

    } catch(Exception e) {
      LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "list", e.getMessage()), e);
      status = XrouteSFTP.STATUS_ERROR;
      return null;
    }

    // A reply with an OK line but no content lines counts as no files found, giving status 0 and a
    // null result.
    if (lines.length() == 0) {
      LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), params.getFilter()));
      status = 0;
      return null;
    }

    /* parse response to X4Document */
    try {
      // The concatenated content lines must form one well-formed XML text. A parse failure sets
      // STATUS_ERROR and returns null.
      doc = DOM4jUtils.parseText(lines.toString());

    } catch (Exception e) {
      LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "list", e.getMessage()), e);
      status = XrouteSFTP.STATUS_ERROR;
      return null;
    }

    LOGGER.debug("file list complete.");
    LOGGER.debug("iXroute list successfull.");

    // The success path never writes status, so it keeps the value it had before this call.
    return X4DocumentFactory.createX4Document(doc);
  }

  private static String encode(Object value) throws UnsupportedEncodingException {
    // String.valueOf turns null into the text null, which URLEncoder then form-encodes as UTF-8.
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

  @Override
  public int getStatus() {
    return status;
  }
}
