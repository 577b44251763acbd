/*
 * Downloads files through an HTTP servlet that drives the FTP transfer, in one of two modes chosen
 * by the inputType parameter. For modules, the servlet's ftpreceive path is given a temporary
 * local file name, and after success that file is read into an octet-stream X4Document and
 * deleted. For any other type, the local directory is checked and normalized and then stored back
 * into the parameters before the ftpmultireceive path is called, and no local file is read. Both
 * modes parse the reply into an FTPResponse, log it through logAllInfo and retry up to the trial
 * count until the reply reports OK or no file. The inherited status field records the outcome, and
 * when toXML is set the FTPResponse is wrapped into a result document.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.adapter.ftp.common.FTPCommandResult;
import de.lanritro.integration.adapter.ftp.common.FTPFile;
import de.lanritro.integration.adapter.ftp.common.FTPResponse;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * ReceiveCommand describes the ReceiveCommand.
 * 
 */

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ReceiveCommand extends Command

{
    /**
     * Charset name used to URL-decode the configured local directory.
     */
    private final static String UTF_8 = "UTF-8";
    /**
     * Creates a new ReceiveCommand with logging and ResourceBundle
     * 
     */

    public ReceiveCommand() {
        // Passes a class-specific logger and the general message bundle to Command, whose log
        // helpers resolve the message keys used below.
        super(LoggerFactory.getLogger(ReceiveCommand.class),
                ResourceBundle.getInstance("de/lanritro/integration/general_bundle"));
    }


    /**
     * execute the ReceiveCommand
     * check parameter and call the receive function
     * @param params Parameter
     * 
     * @return X4Document file
     */

    @Override
    public X4Document execute(Map<String, Object> params) {

        X4Document doc = null;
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
            // Only the missing-parameter path sets status to error; the generic failure below
            // returns its error document without changing status.
            status = XrouteFTP.STATUS_ERROR;
            return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null);
        } catch (Exception e) {
            logError(e, "general_param_init_error");
            return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }

        doc = receive(ftpParams);
        return doc;
    }

    /**
     * 
     * @param ftpParams the parameters to use to receive
     * @return the response
     */
    private X4Document receive(FTPparameters ftpParams) {
        logger.debug("Preparing FTP client");
        X4Document doc = null;
        HttpURLConnection connection;
        FTPResponse response = new FTPResponse();
        String strUrl;

        // The temporary name is the temp directory string with the generated ID appended directly,
        // so any separator must already be part of the directory value. It is built for both modes
        // but used only in the modules branch.
        String localFileName = XrouteFTP.getTmpDir();
        if (localFileName == null) {
            logError("general_missing_parameter", "receive", "x4.temporaryDir");
            return doc;
        }
        String tmpID = XrouteFTP.getTmpID();
        localFileName = localFileName + tmpID;

        if (!ftpParams.getInputType().equals("modules")) {

            String localDir;
            try {
                // URL-decoding reverses the encoding of the stored directory. Every JVM must
                // support UTF-8, so that failure is raised as an AssertionError and not handled.
                localDir = URLDecoder.decode(ftpParams.getLocalDir(), UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError("UTF-8 has to be supported by the JVM", e);
            }
            if (localDir == null) {
                logError("general_action_missing_parameter", MDC.getActionLabel(), "lokalDir");
                return null;
            }

            try {
                // A relative local directory is rejected before any request is made.
                if (!new File(localDir).isAbsolute()) {
                    logError("xroute_lokaldir_error");
                    return null;
                }
                // The directory is made absolute and given a trailing platform separator, for
                // example /data/in becomes /data/in/ on Unix. It is then encoded again with the
                // inherited encode and written back, so the URL built from ftpParams below sees
                // this form.
                localDir = new File(localDir).getAbsolutePath();
                if (!localDir.endsWith(System.getProperty("file.separator"))) {
                    localDir = localDir + System.getProperty("file.separator");
                }
                ftpParams.setLocalDir(encode(localDir));
            } catch (Exception e) {
                logError(e, "xroute_xrouteftp_failed", "receive", e.getMessage());
                return null;
            }

            try {
                // Each attempt resets status to OK; with a trial count of 0 no request is made and
                // status keeps its earlier value.
                for (int startNr = 0; startNr < ftpParams.getTrialNr(); startNr++) {
                    status = XrouteFTP.STATUS_OK;
                    if (startNr > 0)
                        logWarn("xroute_trying_transfer", String.valueOf(startNr + 1));

                    // Source filename
                    strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftpmultireceive", null, null);
                    strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");
                    logger.debug("rececive URL: " + strUrl);

                    // Connection
                    logger.debug("starting download ...");
                    connection = HttpURLConnectionFactory.createConnection(strUrl);

                    response.parse(connection.getInputStream());

                    logAllInfo(response, ftpParams);

                    // A successful reply ends the retries and leaves status OK.
                    if (response.getStatus() == XrouteFTP.STATUS_OK) {
                        status = XrouteFTP.STATUS_OK;
                        break;

                    } else if (response.getStatus() == XrouteFTP.STATUS_NO_FILE) {
                        // A missing file is not treated as an error: status 0 and null are
                        // returned, after logAllInfo has already logged the warning or
                        // file-not-found message.
                        status = 0;
                        return null;

                    } else {
                        // Any other code marks this attempt as failed and the loop retries; if no
                        // attempt succeeds, the check after the loop returns null.
                        status = XrouteFTP.STATUS_ERROR;
                    }
                    connection.disconnect();
                }
                if (status == XrouteFTP.STATUS_ERROR)
                    return null;
            } catch (X4ConfigurationException ce) {
                logError("xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL());
                logError(ce.getMessage(), ce);
                return null;
            } catch (Exception e) {
                logError(e, "xroute_xrouteftp_failed", "receive", e.getMessage());
                return null;
            }

        }
        // Modules
        else {
            try {
                for (int startNr = 0; startNr < ftpParams.getTrialNr(); startNr++) {
                    status = XrouteFTP.STATUS_OK;
                    if (startNr > 0)
                        logWarn("xroute_trying_transfer", String.valueOf(startNr + 1));

                    // Source filename
                    strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftpreceive", localFileName, null);
                    strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");
                    logger.debug("starting download ...");
                    connection = HttpURLConnectionFactory.createConnection(strUrl);

                    // The reply stream is closed by try-with-resources and the connection is
                    // disconnected in finally on every exit from the attempt, including break and
                    // return.
                    try (InputStream in = connection.getInputStream();) {

                        response.parse(in);

                        logAllInfo(response, ftpParams);

                        if (response.getStatus() == XrouteFTP.STATUS_OK) {
                            status = XrouteFTP.STATUS_OK;
                            break;

                        } else if (response.getStatus() == XrouteFTP.STATUS_NO_FILE) {
                            status = 0;
                            return null;

                        } else {
                            status = XrouteFTP.STATUS_ERROR;
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (X4ConfigurationException ce) {
                logError("xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL());
                logError(ce.getMessage(), ce);
                return null;
            } catch (Exception e) {
                logError(e, "xroute_xrouteftp_failed", "receive", e.getMessage());
                return null;
            }

            // Covers the case where every attempt failed; it also covers a zero trial count when
            // status was not already OK.
            if (status != XrouteFTP.STATUS_OK)
                return null;

            File inputFile = new File(localFileName);
            try {
                try (FileInputStream in = new FileInputStream(inputFile);) {
                    // The file is read with the JVM's file.encoding mapped to an IANA name and
                    // typed as application/octet-stream. The delete runs only after the stream is
                    // closed and the read succeeded, so a failed read leaves the temporary file in
                    // place.
                    doc = X4DocumentFactory.createX4Document(in, MimeTypeUtils.getIANAEncodingName(System.getProperty("file.encoding")),
                            "application/octet-stream");
                }
                inputFile.delete();
            } catch (Exception e) {
                logError(e, "xroute_xrouteftp_failed", "receive", e.getMessage());
                return null;
            }
        }

        logger.debug("file download complete.");
        logger.debug("iXroute receive successfull.");
        // With toXML the FTPResponse becomes a result document, and the downloaded document is
        // attached only when one was read, which happens only in modules mode; without toXML the
        // non-modules branch returns null even on success, because doc is never set there.
        if (ftpParams.isToXML())
            return (doc == null) ? FTPCommandResult.getResult(response) : FTPCommandResult.getResult(response, new X4Document[] { doc });
        return doc;
    }

    /**
     * log all information from the FTPResponse
     * @param response the response to log
     * @param ftpParams the parameter for the FTP-server
     */
    private void logAllInfo(FTPResponse response, FTPparameters ftpParams) {
        // Logs the total time, then one debug line for each transferred file with its name, size
        // and transfer time.
        logger.debug("Total FTP connection time: " + response.getTotalTime() + " ms.");

        FTPFile file;
        for (int i = 0; i < response.files.size(); i++) {
            file = response.files.get(i);
            logger.debug("File " + file.getName() + " with size " + file.getSize() + " bytes was transfered in " + file.getTransferTime() + " ms.");
        }
        // Each exception text collected in the response is logged as a connection error.
        if (!response.exceptionList.isEmpty()) {
            for (int i = 0; i < response.exceptionList.size(); i++) {
                logError("xroute_ftp_general_connection_error", response.exceptionList.get(i));
            }
        }

        // Status codes not listed here, OK among them, log nothing further.
        switch (response.getStatus()) {
            case XrouteFTP.STATUS_NO_FILE :
                // Without a remote file name, the missing file is logged as a warning naming the
                // filter, shown as * when none is set; with a named file it is logged as an error.
                if (ftpParams.getRemoteFileName() == null || ftpParams.getRemoteFileName().length() == 0) {
                    String filter = ftpParams.getFilter() != null ? ftpParams.getFilter() : "*";
                    logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), filter);
                } else
                    logError("general_file_not_found", MDC.getActionLabel(), ftpParams.getRemoteFileName());
                break;
            case XrouteFTP.STATUS_AFTER_TRANSFER :
                logWarn("xroute_time_exceded5", MDC.getActionLabel());
                break;
            case XrouteFTP.STATUS_AFTER_SETTINGS :
                logWarn("xroute_time_exceded4", MDC.getActionLabel());
                break;
            case XrouteFTP.STATUS_AFTER_LOGIN :
                logWarn("xroute_time_exceded3", MDC.getActionLabel());
                break;
            case XrouteFTP.STATUS_AFTER_CONNECT :
                logWarn("xroute_time_exceded2", MDC.getActionLabel());
                break;
            case XrouteFTP.STATUS_BEFORE_STARTING :
                logWarn("xroute_time_exceded", MDC.getActionLabel());
                break;
        }
    }

}
