/*
 * Hands files to FTP transfer servlets in a web container over HTTP, reading each line-based reply
 * and retrying up to a configured number of trials. execute builds FTPparameters from the
 * parameter map and passes them to send. For input types other than "modules", send checks that
 * the local directory holds a file matching the glob filter and then calls the multi-send
 * endpoint. For "modules", it writes the incoming X4Document, or a list of them, to temporary
 * files and passes their paths to doSendFromWrf. Callers learn the outcome mainly from the
 * inherited status field that getStatus returns.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.SimpleGlobber;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SendCommand extends Command {

    /**
     * Charset name used to URL-decode parameters and to build the error documents that execute
     * returns.
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * Passes a class-specific logger and the general resource bundle whose keys appear in every
     * log call below.
     */
    public SendCommand() {
        super(LoggerFactory.getLogger(SendCommand.class), ResourceBundle.getInstance("de/lanritro/integration/general_bundle"));
    }

    @Override
    public X4Document execute(Map<String, Object> params) {

        FTPparameters ftpParams = null;

        try {
            ftpParams = new FTPparameters(params);
        } catch (MissingParameterException mpe) {
            // String.matches needs the whole message to match, so only a message of exactly
            // "webPort" takes the warning branch. Any other missing parameter is logged as an
            // error naming the current action.
            if (mpe.getMessage().matches("webPort")) {
                logWarn(mpe, "general_webcontainerurl_not_set");
            } else {
                logError("general_action_missing_parameter", MDC.getActionLabel(), mpe.getMessage());
            }

            status = XrouteFTP.STATUS_ERROR;
            // The exception text, wrapped as a UTF-8 document, is returned instead of a transfer
            // result, with status already set to error.
            return X4DocumentFactory.createX4Document(mpe.toString(), UTF_8, null);
        } catch (Exception e) {
            logError(e, "general_param_init_error");

            // Any other failure while building the parameters is logged, and its text is returned
            // as a document in the same way.
            return X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
        }

        // Reached only when the parameters were built; the document and status come from send.
        return send(ftpParams);
    }

    /**
     * Returns the last document handled on the "modules" path. On the directory path it always
     * returns null, even on success, so callers tell success from failure by status.
     */
    private X4Document send(FTPparameters params) {
        X4Document doc = null;

        // Without a temporary directory nothing is sent for either input type, although only the
        // modules path writes temporary files.
        String tempDir = XrouteFTP.getTmpDir();
        if (tempDir == null) {
            logError("general_missing_parameter", "send", "x4.temporaryDir");

            return doc;
        }

        // Collects the temporary file paths on the modules path; the directory path leaves the
        // local file name in the servlet URL empty.
        String localFileName = "";
        String filter;

        if (!(params.getInputType().equals("modules"))) {
            String localDir;

            try {
                // Directory and filter arrive URL-encoded. Every JVM must support UTF-8, so the
                // checked exception becomes an AssertionError instead of being handled.
                localDir = URLDecoder.decode(params.getLocalDir(), UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(UTF_8 + " has to be supported by the JVM", e);
            }

            if (localDir == null) {
                logError("general_action_missing_parameter", MDC.getActionLabel(), "lokalDir");
                return null;
            }

            try {
                filter = URLDecoder.decode(params.getFilter(), UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(UTF_8 + " has to be supported by the JVM", e);
            }

            File file = new File(localDir);
            // listFiles returns null when the path is not a readable directory. That case sets the
            // maximum to 0 and ends in the no-file warning below.
            File flist[] = file.listFiles();
            boolean atLeastOne = false;

            if (flist == null) {
                params.setMax(0);
            }
            SimpleGlobber glob = new SimpleGlobber();

            // The glob is only a local precheck: it decides whether at least one regular file
            // matches, skipping subdirectories, and the file list is never sent.
            glob.setMatchSpec(filter);
            if (flist != null) {
                File entry;

                for (int i = 0; i < flist.length; i++) {
                    entry = flist[i];

                    if (entry.isFile()) {
                        String fileName = entry.getName();

                        if (glob.isMatched(fileName)) {
                            atLeastOne = true;
                        }
                    }
                }
            }
            // Having no match is not an error here: status becomes 0 and null is returned without
            // contacting the servlet.
            if (!atLeastOne) {
                logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), filter);
                status = 0;
                return null;
            }

            try {
                boolean done = false;

                // Each pass is one attempt. With getTrialNr() of 0 the loop never runs, done stays
                // false, and the send ends in error.
                for (int startNr = 0; startNr < params.getTrialNr(); startNr++) {
                    // Resetting status on each attempt means a "stat:" error from an earlier
                    // attempt does not outlive a later one.
                    status = XrouteFTP.STATUS_OK;
                    if (startNr > 0) {
                        logWarn("xroute_trying_transfer", String.valueOf(startNr + 1));
                    }

                    // The inherited URL builder gets the multi-send path, an empty local file
                    // name, no remote name and the attempt number.
                    String strUrl = buildFtpUrlForServlet(params, startNr, "/FTP/ftpmultisend", "", null);

                    // Spaces are encoded after building, so a directory such as "in box" reaches
                    // the connection as "in%20box".
                    strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");

                    logger.debug("starting upload ...");

                    HttpURLConnection connection = HttpURLConnectionFactory.createConnection(strUrl);
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String inputLine = "";
                    // The prefix of each reply line selects how it is handled; timing and size
                    // lines are ignored on this path.
                    while ((inputLine = in.readLine()) != null) {
                        logger.debug(inputLine);

                        //File transfered
                        if (inputLine.startsWith("file:")) {
                            logger.debug(inputLine.substring(5));
                        } else if (inputLine.startsWith("totalConnectionTime:") || inputLine.startsWith("transferConnectionTime:") || inputLine.startsWith("transferedFileSize:")) {
                            //time measurement
                            continue;
                        } else if (inputLine.startsWith("posi:")) {
                            String strPosition = inputLine.substring(5);

                            // Codes are found by substring search and checked in this order, so
                            // when the text holds the digits of more than one code, the first
                            // listed wins. Each timeout stage only logs a warning, and reading
                            // continues.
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
                                // Adding getTrialNr to the counter stops further retries once the
                                // loop increments it, but the rest of this reply is still read.
                                startNr += params.getTrialNr();
                                done = true;
                            }
                        } else if (inputLine.startsWith("stat:")) {
                            String strStatus = inputLine.substring(5);
                            // A "stat:" error only marks status and keeps reading; send then
                            // returns null after the loop even if a success position was seen.
                            if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_ERROR)) != -1) {
                                status = XrouteFTP.STATUS_ERROR;
                            } else if (strStatus.indexOf(String.valueOf(XrouteFTP.STATUS_NO_FILE)) != -1) {
                                in.close();
                                connection.disconnect();
                                logWarn("xroute_no_file_dir_filter", MDC.getActionLabel(), filter);
                                status = 0;
                                return null;
                            }
                        } else {
                            // "ftpe:" lines are logged as errors, "faex:" lines as warnings with
                            // status 0, and lines with no known prefix as unexpected.
                            if (inputLine.startsWith("ftpe:")) {
                                logError("xroute_ftp_general_connection_error", inputLine.substring(5));
                            } else if (inputLine.startsWith("faex:")) {
                                logWarn("ftp_connection_warn", inputLine.substring(5));
                                status = 0;
                            } else {
                                logError("xroute_ftp_general_connection_error", "Unexpected: " + inputLine);
                            }
                        }
                    }
                    // Closed after every attempt, so each retry opens a fresh connection.
                    in.close();
                    connection.disconnect();
                }

                // done is set only by a success position, so using up all attempts without one
                // ends in error.
                if (!done) {
                    status = XrouteFTP.STATUS_ERROR;
                    return null;
                }

                if (status == XrouteFTP.STATUS_ERROR) {
                    return null;
                }
            } catch (X4ConfigurationException ce) {
                logError("xroute_ftp_servlet_connection_failed", params.getWebContainerURL());
                logError(ce.getMessage(), ce);
                return null;
            } catch (Exception e) {
                logError(e, "xroute_xrouteftp_failed", "send", e.getMessage());
                return null;
            }
        } else {
            // Modules path: each document is written to a file named tempDir followed directly by
            // a fresh id, with no separator inserted between them.
            localFileName = "";
            if (params.getInput() != null) {
                if (params.getInput() instanceof X4Document) {
                    doc = (X4Document) params.getInput();
                    try {
                        String tmpID = XrouteFTP.getTmpID();

                        localFileName = tempDir + tmpID;

                        boolean created = false;

                        try {
                            created = XrouteFTP.createTMP(localFileName, doc);
                        } catch (Exception e) {
                            LogHelper.generalError(e);
                        }

                        // The file is checked through createTMP's result and on disk; an exception
                        // inside createTMP is logged and counts as not created.
                        if (!created || !(new File(localFileName).exists())) {
                            logError("general_missing_parameter", "send", "file");
                            return doc;
                        }
                        String renameFileID = params.getRemoteFileName();

                        // Without a remote name, one is made from "ixcon" followed by the current
                        // time in milliseconds.
                        if (renameFileID == null || renameFileID.isEmpty()) {
                            renameFileID = "ixcon" + System.currentTimeMillis();
                        }

                        int sendStatus = doSendFromWrf(localFileName, renameFileID, params);

                        // The temporary file is deleted after a send that returned, whatever its
                        // status.
                        XrouteFTP.deleteTMP(localFileName);

                        if (sendStatus == XrouteFTP.STATUS_ERROR) {
                            return doc;
                        }
                    } catch (X4ConfigurationException ce) {
                        logError("xroute_ftp_servlet_connection_failed", params.getWebContainerURL());
                        logError(ce.getMessage(), ce);
                        return doc;
                    } catch (Exception e) {
                        logError(e, "xroute_xrouteftp_failed", "send", e.getMessage());
                        return doc;
                    }
                } else if (params.getInput() instanceof List) {
                    // Every list element is cast to X4Document. Any other type throws
                    // ClassCastException, which the catch below logs before returning the last
                    // document assigned.
                    try {
                        List listFiles = (List) params.getInput();
                        Iterator filesIterator = listFiles.iterator();
                        String renameFileID = params.getRemoteFileName();

                        if (renameFileID == null || renameFileID.isEmpty()) {
                            renameFileID = "ixcon" + System.currentTimeMillis();
                        }

                        while (filesIterator.hasNext()) {
                            doc = (X4Document) filesIterator.next();
                            try {
                                String tmpID = XrouteFTP.getTmpID();
                                String nextFile = tempDir + tmpID;

                                boolean created = false;

                                try {
                                    created = XrouteFTP.createTMP(nextFile, doc);
                                } catch (Exception e) {
                                    LogHelper.generalError(e);
                                }

                                // A document whose temporary file could not be written is skipped,
                                // and the remaining ones are still collected.
                                if (!created || !(new File(nextFile).exists())) {
                                    logError("general_missing_parameter", "send", "x4.temporaryDir");
                                    continue;
                                }

                                // Each path gets a trailing semicolon, so ids "a" and "b" under
                                // "/tmp/" join to "/tmp/a;/tmp/b;", one local file name for the
                                // servlet.
                                if (nextFile.length() > 0) {
                                    nextFile = nextFile + ";";
                                }

                                localFileName = localFileName + nextFile;
                            } catch (Exception e) {
                                logError(e, "xroute_xrouteftp_failed", "send", e.getMessage());
                            }
                        }
                        // All documents go in one request under a single remote name, and
                        // deleteTMP receives the same joined string.
                        int sendStatus = doSendFromWrf(localFileName, renameFileID, params);

                        XrouteFTP.deleteTMP(localFileName);

                        if (sendStatus == XrouteFTP.STATUS_ERROR) {
                            return doc;
                        }
                    } catch (X4ConfigurationException ce) {
                        logError("xroute_ftp_servlet_connection_failed", params.getWebContainerURL());
                        logError(ce.getMessage(), ce);
                        // In the list case a configuration failure returns null, whereas the
                        // single-document case returns the document.
                        return null;
                    } catch (Exception e) {
                        logError(e, "xroute_xrouteftp_failed", "send", e.getMessage());
                        return doc;
                    }
                }
            } else {
                // After this log, control still reaches the completion messages and returns doc,
                // which is null here.
                logError("general_missing_parameter", "send", "input");
            }
        }

        logger.debug("file upload complete.");
        logger.debug("iXroute send successfull.");
        return doc;
    }

    /**
     * Returns the field shared by execute, send and doSendFromWrf, so it holds whatever the most
     * recent call set last.
     */
    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Calls the single-send endpoint with the local path or paths and the remote name, retrying
     * until the remaining reply text reads "OK". It returns STATUS_OK or STATUS_ERROR and also
     * updates status. An IOException from the connection propagates to the catch blocks in send.
     */
    private int doSendFromWrf(String localFileName, String renameFileID, FTPparameters ftpParams) throws IOException {
        if (ftpParams.isAppend()) {
            logger.debug("appending to file:" + renameFileID + "...");
        } else {
            logger.debug("sending to file:" + renameFileID + "...");
        }

        for (int startNr = 0; startNr < ftpParams.getTrialNr(); startNr++) {
            status = XrouteFTP.STATUS_OK;

            if (startNr > 0) {
                logWarn("xroute_trying_transfer", String.valueOf(startNr + 1));
            }

            // Unlike the multi-send call, this URL carries the temporary file paths and the remote
            // name.
            String strUrl = buildFtpUrlForServlet(ftpParams, startNr, "/FTP/ftpsend", localFileName, renameFileID);

            strUrl = XrouteFTP.replaceWith(strUrl, " ", "%20");

            logger.debug("starting upload ...");

            HttpURLConnection connection = HttpURLConnectionFactory.createConnection(strUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String inputLine = "";
            String line;

            // Prefixed lines are logged, with timings in ms and size in bytes. All other lines are
            // joined with no separator into the reply checked below.
            while ((line = in.readLine()) != null) {
                if (line.startsWith("file:")) {
                    logger.debug(line.substring(5));
                } else if (line.startsWith("totalConnectionTime:")) {
                    logger.debug("Total FTP connection time: " + line.substring("totalConnectionTime:".length()) + " ms.");
                } else if (line.startsWith("transferConnectionTime:")) {
                    logger.debug("File transfer connection time: " + line.substring("transferConnectionTime:".length()) + " ms.");
                } else if (line.startsWith("transferedFileSize:")) {
                    logger.debug("File size: " + line.substring("transferedFileSize:".length()) + " bytes.");
                } else {
                    inputLine += line;
                }
            }
            logger.debug(inputLine);

            // The comparison ignores case, so "ok" also counts as success.
            if (!(inputLine.equalsIgnoreCase("OK"))) {
                logger.debug("not ok!");
                in.close();
                connection.disconnect();

                int threadStatus = 0;

                // A "log:" error ends at once with no retry; logError sets the status to -1.
                if (inputLine.startsWith("log:")) {
                    logError("xroute_ftp_general_connection_error", inputLine.substring(4));
                    return XrouteFTP.STATUS_ERROR;
                } else {
                    try {
                        // Any other reply must be a single integer code; text that does not parse
                        // ends the send without a retry.
                        threadStatus = Integer.parseInt(inputLine);
                    } catch (Exception nre) {
                        logError(nre, "xroute_xrouteftp_failed", "send", inputLine);
                        return XrouteFTP.STATUS_ERROR;
                    }

                    // The stage codes only pick a warning. None of them ends the loop, so the
                    // retry decision rests only on the attempt count below.
                    if (threadStatus == XrouteFTP.STATUS_BEFORE_STARTING) {
                        logWarn("xroute_time_exceded", MDC.getActionLabel());
                    }

                    if (threadStatus == XrouteFTP.STATUS_AFTER_CONNECT) {
                        logWarn("xroute_time_exceded2", MDC.getActionLabel());
                    }

                    if (threadStatus == XrouteFTP.STATUS_AFTER_LOGIN) {
                        logWarn("xroute_time_exceded3", MDC.getActionLabel());
                    }

                    if (threadStatus == XrouteFTP.STATUS_AFTER_SETTINGS) {
                        logWarn("xroute_time_exceded4", MDC.getActionLabel());
                    }

                    if (threadStatus == XrouteFTP.STATUS_AFTER_TRANSFER) {
                        logWarn("xroute_time_exceded5", MDC.getActionLabel());
                    }

                    if (threadStatus == XrouteFTP.STATUS_AFTER_RENAME) {
                        logWarn("xroute_time_exceded6", MDC.getActionLabel());
                    }

                    if (threadStatus == XrouteFTP.STATUS_AFTER_QUIT) {
                        logWarn("xroute_time_exceded7", MDC.getActionLabel());
                    }

                    // With getTrialNr() of 3, non-OK codes on attempts 0 and 1 lead to retries,
                    // while one on attempt 2 sets status to error and returns it.
                    if (startNr >= ftpParams.getTrialNr() - 1) {
                        status = XrouteFTP.STATUS_ERROR;
                        return XrouteFTP.STATUS_ERROR;
                    }
                }
            } else {
                // Success ends the loop as in send, by moving startNr beyond the trial count.
                startNr += ftpParams.getTrialNr();
            }

            in.close();
            connection.disconnect();
        }

        // Reached after an "OK" reply, or at once without any request when getTrialNr() is 0 or
        // less.
        return XrouteFTP.STATUS_OK;
    }
}
