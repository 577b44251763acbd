/*
 * Receives one remote file over SFTP on behalf of an HTTP caller. It reads the connection, file
 * and option parameters from the request and starts an SFTPReceiveThread at minimum priority. It
 * then polls that thread's status in 500 ms steps until the thread reaches a final status or the
 * time_delay budget runs out. Last, it writes plain-text control lines: "file:" with the download
 * info, then "log:" with the error text, the raw status number, or "OK".
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet, which starts a receiving thread for fetching a single file via
 * the sftp protocol.
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPReceive extends HttpServlet {

    private static final long serialVersionUID = -3402693726904298447L;
    /**
     * The response text is encoded in windows-1250 rather than the container default.
     */
    private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";

    //The statuses that the servlet returns to the calling program 
    private static final int STATUS_ERROR = -1;
    /**
     * These values must match those set by SFTPReceiveThread, since the poll loop and result
     * handling compare against them directly.
     */
    private static final int STATUS_NO_FILE = 2;
    private static final int STATUS_OK = 1;

    //handle a servlet invocation for receiving a single file per sftp
    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // initialise request parameters  ================================================         
        int port = 22;
        int status = STATUS_OK;

        // Stays true unless a non-empty debug parameter is given; Boolean.valueOf yields true only
        // for "true" in any case.
        boolean DEBUG = true;

        String remoteFileName = null;
        boolean deleteFlag = false;

        final String host = request.getParameter("host");
        final String port_str = request.getParameter("port");
        if (port_str != null && port_str.length() > 0) {
            // This parse runs outside the try block, so a non-numeric port ends the request with
            // an exception instead of a "log:" line.
            port = Integer.parseInt(port_str);
        }

        final String login = request.getParameter("login");
        final String password = request.getParameter("password");
        final String userid = request.getParameter("userid");
        final String privatekey = request.getParameter("privatekey");
        final String dir = request.getParameter("dir");
        final String localFileName = request.getParameter("localFileName");
        remoteFileName = request.getParameter("remoteFile");
        final String delete = request.getParameter("delete");

        // Only "true", ignoring case, enables deleting the remote file after download; null or any
        // other text disables it.
        if (delete == null) {
            deleteFlag = false;
        } else if (delete.equalsIgnoreCase("true")) {
            deleteFlag = true;
        } else {
            deleteFlag = false;
        }

        final String filter = request.getParameter("filter");
        final String str_debug = request.getParameter("debug");
        if (str_debug != null && str_debug.length() > 0) {
            DEBUG = Boolean.valueOf(str_debug);
        }

        // Both parameters are required: a missing or non-numeric value makes parseInt throw before
        // any output is written.
        final int trialNr = Integer.parseInt(request.getParameter("trialNr"));
        int time_delay = Integer.parseInt(request.getParameter("time_delay"));

        response.setContentType(CONTENT_TYPE);

        try (final PrintWriter out = response.getWriter();) {
            try {
                // begin of transfer the file 

                // create a sub process for checking the ftp communication
                final SFTPReceiveThread receiveTh = new SFTPReceiveThread("thS" + System.currentTimeMillis(),
                        host, port, login, password, userid, privatekey, dir, localFileName, remoteFileName, DEBUG, trialNr, deleteFlag, filter);
                // The thread is never joined or stopped, so it keeps working after a timeout while
                // the servlet answers.
                receiveTh.setPriority(Thread.MIN_PRIORITY);

                receiveTh.start();

                // Converts milliseconds into 500 ms ticks by integer division, e.g. 1800 gives 3
                // ticks (1.5 s); anything under 500 gives 0, so the status is read at once.
                time_delay = time_delay / 500;

                for (int i = 0; i < time_delay; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                    }

                    if ((receiveTh.getStatus() == STATUS_OK)
                            || (receiveTh.getStatus() == STATUS_ERROR)
                            || (receiveTh.getStatus() == STATUS_NO_FILE)) {
                        // Pushes i past the limit to leave the loop early once the thread reports
                        // OK, ERROR or NO_FILE.
                        i = i + time_delay;
                    }
                }

                // Stays empty until the thread has found the remote file and reached the download
                // step.
                final String which_file = receiveTh.getInfoMsg();

                if (which_file.length() > 0) {
                    out.println("file:" + receiveTh.getInfoMsg());
                }

                //fetch status msg
                final int thStatus = receiveTh.getStatus();

                // After a timeout the thread may still hold an intermediate status such as 8 or 6,
                // which is printed as that number.
                if (thStatus != STATUS_OK) {
                    status = STATUS_ERROR;

                    if (thStatus == STATUS_ERROR) {
                        out.println("log:" + receiveTh.getStatusMsg());
                    } else {
                        out.println(thStatus);
                    }
                }

            } catch (final Exception e) {
                status = STATUS_ERROR;
                //control message: error
                out.println("log:" + e.toString());
            }

            //control message: everything OK
            if (status == STATUS_OK) {
                out.println("OK");
            }
            // getSession() creates a session if none exists, so one is always invalidated here.
            request.getSession().invalidate();
        }
    }
}
