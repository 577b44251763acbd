package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteSFTP;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet for renaming a remote file by using sftp.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPRename extends HttpServlet {
	private static final long serialVersionUID = 4123593697181194302L;
	// the content type to return
    private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";

    //final status
    private static final int STATUS_BEFORE_STARTING = 9;
    private static final int STATUS_OK = 1;


    /**
     * The servlet method, which is called by the request to rename a file
     * on a remote host.
     *
     * @param request
     * @param response
     */
    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // the sftp port
        int port = 22;

        boolean DEBUG = true;

        String remoteFileName = null;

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
        remoteFileName = request.getParameter("remoteFile");
        final String filter = request.getParameter("filter");
        final String str_debug = request.getParameter("debug");
        if ((str_debug != null) && (str_debug.length() > 0)) {
            DEBUG = Boolean.parseBoolean(str_debug);
        }

        // Both are required; a missing or non-numeric value throws before the writer is opened, so
        // no stat or posi line is written.
        final int trialNr = Integer.parseInt(request.getParameter("trialNr"));
        int time_delay = Integer.parseInt(request.getParameter("time_delay"));

        //set return web page type
        response.setContentType(CONTENT_TYPE);

        // main
        //======================================================================
        int thStatus = STATUS_OK;
        // Reported as "posi:" if the thread is never started, e.g. when its construction throws.
        int thPosition = STATUS_BEFORE_STARTING;

        try (final PrintWriter out = response.getWriter();) {
            try {

                // create a sub process for the sftp communication
                final SFTPRenameThread renameTh = new SFTPRenameThread("thD" + System.currentTimeMillis(),
                        host, port,
                        login, password, userid, privatekey,
                        dir, remoteFileName,
                        DEBUG, trialNr, filter);
                renameTh.setPriority(Thread.MIN_PRIORITY);

                renameTh.start();

                /*
				 * wait in steps of 500 ms until the sub process has reached
				 * its final position or the delay has passed
				 */
                time_delay = time_delay / 500;

                for (int i = 0; i < time_delay; i++) {
                    try {
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                    }
                    // Waits on position, not status: the thread sets position to 1 at the end of
                    // every run, while status holds the outcome.
                    if (renameTh.getPosition() == STATUS_OK) {
                        // Pushes i past the bound to stop waiting.
                        i = i + time_delay;
                    }
                }

                // get position and status
                thStatus = renameTh.getStatus();
                // After a timeout this holds the last step reached, e.g. 7 after login, while
                // status may still be 9. Both are always printed, even after an exception.
                thPosition = renameTh.getPosition();

                //read the statusmessages of the rename thread
                final String[] messageList = renameTh.getStatusMsg();

                // Messages from the thread carry their own prefixes, "file:" or "alle:".
                if (messageList != null) {
                    for (final String element : messageList) {
                        out.println(element);
                    }
                }

            } catch (final Exception e) {
                // Errors here use the same "alle:" prefix as the thread's own failures.
                thStatus = XrouteSFTP.STATUS_ERROR;

                //control message
                out.println("alle:" + e.toString());
            }

            //control message
            out.println("stat:" + thStatus);

            //control message
            out.println("posi:" + thPosition);

            request.getSession().invalidate();
        }
    }
}
