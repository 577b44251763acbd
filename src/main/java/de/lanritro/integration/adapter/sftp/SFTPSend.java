package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * servlet for sending a file by using ftp.
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPSend extends HttpServlet {

    private static final long serialVersionUID = 6119937228381084919L;
    
    // the content type to return
    private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";
    /**
     * for deleting a file - if an error occured after send
     */
    private static final int STATUS_AFTER_QUIT = 3;

    /**
     * for deleting a file - after rename file
     */
    private static final int STATUS_AFTER_RENAME = 4;

    /**
     * for final status - in combination with STATUS_NO_FILE or STATUS_ERROR
     */
    private static final int STATUS_ERROR = -1;

    /**
     * final status no file to send
     */
    private static final int STATUS_NO_FILE = 2;

    /**
     * final status, everything o.k.
     */
    private static final int STATUS_OK = 1;
    // the logger 
    Logger logger = LoggerFactory.getLogger(getClass());

    //--------------------------------------------------------------
    /**
     * The servlet method, which is called by the request to send a local file
     * to a remote host.
     *
     * @param request
     * @param response
     */
    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // the sftp port and the status data
        int port = 22;
        int status = STATUS_OK;

        // Debug output stays on unless a non-empty debug parameter says otherwise.
        boolean DEBUG = true;

        //get request parameters ===
        //=========================================================================
        final String host = request.getParameter("host");

        final String port_str = request.getParameter("port");

        if ((port_str != null) && (port_str.length() > 0)) {
            port = Integer.parseInt(port_str);
        }

        final String login = request.getParameter("login");

        final String password = request.getParameter("password");
        final String userid = request.getParameter("userid");
        final String privatekey = request.getParameter("privatekey");
        final String dir = request.getParameter("dir");
        final String localFileName = request.getParameter("localFileName");
        final String renameFileID = request.getParameter("renameFileID");
        final String remoteFileName = request.getParameter("remoteFileName");
        final String str_debug = request.getParameter("debug");

        if ((str_debug != null) && (str_debug.length() > 0)) {
            DEBUG = Boolean.parseBoolean(str_debug);
        }

        // Both are required; a missing or non-numeric value throws before the writer is opened.
        final int trialNr = Integer.parseInt(request.getParameter("trialNr"));
        int time_delay = Integer.parseInt(request.getParameter("time_delay"));

        //set return web page type
        response.setContentType(CONTENT_TYPE);

        // main
        //======================================================================
        try (final PrintWriter out = response.getWriter();) {
            try {
                // begin of transfer the file ===========================================                

                // create a sub process for checking the ftp communication
                final SFTPSendThread sendTh = new SFTPSendThread("thS" + System.currentTimeMillis(),
                        host, port,
                        login, password, userid, privatekey,
                        dir,
                        localFileName, renameFileID, remoteFileName,
                        DEBUG, trialNr);
                sendTh.setPriority(Thread.MIN_PRIORITY);

                sendTh.start();

                /*
                 * if an error occurs in the sub process, the value will be
                 * different to zero and we can flag this with a severity. so
                 * the call must read the status where the problem is expected
                 */
                time_delay = time_delay / 500;

                // Waits in 500 ms steps, time_delay / 500 of them, e.g. 20000 ms gives 40 steps.
                for (int i = 0; i < time_delay; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                        // Here an interrupt restores the flag and stops waiting, so the status is
                        // read at once.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    // Only OK or ERROR ends the wait early.
                    if ((sendTh.getStatus() == STATUS_OK)
                            || (sendTh.getStatus() == STATUS_ERROR)) {
                        i = i + time_delay;
                    }
                }

                //get the actual status of the sub - process
                int where = sendTh.getStatus();

                //get the remote filename of the sent file : deleting on the host system
                final String filename = sendTh.getRemoteFileName();

                // Cleanup runs when the send thread already named a remote file but had not
                // reached quit, rename or OK, i.e. it failed or was still working when the wait
                // ended.
                if ((filename != null)
                        && (where != STATUS_OK)
                        && (where != STATUS_AFTER_QUIT)
                        && (where != STATUS_AFTER_RENAME)) {
                    //if an error occured, we should delete the incompletely transferred file
                    try {
                        final SFTPDeleteThread deleteTh = new SFTPDeleteThread("thS" + System.currentTimeMillis(),
                                host, port,
                                login, password, userid, privatekey,
                                dir, filename, DEBUG,
                                1, null, 1);

                        deleteTh.setPriority(Thread.MIN_PRIORITY);

                        deleteTh.start();

                        // Up to 10000 steps of 500 ms, about 5000 seconds or 83 minutes, during
                        // which this request stays blocked.
                        final int del_time = 10000; // 10000 * 500 ms = 5000 sec.

                        for (int i = 0; i < del_time; i++) {
                            try {
                                Thread.sleep(500);
                            } catch (final InterruptedException e) {
                            }
                            // The delete thread's statuses are compared with this class's values
                            // 1, -1 and 2.
                            if ((deleteTh.getStatus() == STATUS_OK)
                                    || (deleteTh.getStatus() == STATUS_ERROR)
                                    || (deleteTh.getStatus() == STATUS_NO_FILE)) {
                                i = i + del_time;
                            }
                        }

                    } catch (final RuntimeException runex) {
                        // Only runtime exceptions are logged here; any other exception reaches the
                        // outer catch and is reported as "log:".
                        logger.error(runex.getMessage(), runex);
                    }
                }

                //add the new status - in combination with the primary status from above
                final int thStatus = sendTh.getStatus();

                // Status is read again after cleanup, so a send that finished meanwhile can still
                // count as OK; values 3 and 4 are printed as numbers and count as errors.
                if ((thStatus != STATUS_OK)) {
                    status = STATUS_ERROR;

                    // get the status msg
                    if (thStatus == STATUS_ERROR) {
                        out.println("log:" + sendTh.getStatusMsg());
                    } else {
                        out.println(thStatus);
                    }
                }

            } catch (final Exception e) {
                status = STATUS_ERROR;

                //control message
                out.println("log:" + e.toString());
            }

            //control message
            if (status == STATUS_OK) {
                // OK is written only when neither the send thread nor an exception set an error.
                out.println("OK");
            }

            // Close the session for deleting the object
            request.getSession().invalidate();

        }
    }
}
