/*
 * Serves an HTTP request that deletes a directory on an FTP server through an FTPdeldirThread
 * worker. It builds FTPparameters from the request, starts the worker at minimum priority and
 * waits at most the configured delay for it. It then writes the worker's messages, connection time
 * and final "stat:" and "posi:" lines to the plain-text response. Finally it invalidates the
 * session.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright(value = "Copyright by LanriTro GmbH. All rights reserved.")
public class FTPDeldir extends HttpServlet {
    private static final long serialVersionUID = -3153494790717753559L;
    private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";
    private static final int STATUS_OK = 1;
    private static final int STATUS_BEFORE_STARTING = 9;
    private static Logger logger = LoggerFactory.getLogger(FTPDeldir.class);

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Debug defaults to true here; a non-empty "debug" parameter overrides it, and any value
        // other than "true" (case ignored) turns it off.
        boolean debug = true;
        //read parameters -> all are transferred here -> FTPparameters
        FTPparameters ftpParams = new FTPparameters(request);
        String strDebug = request.getParameter("debug");
        if (strDebug != null && strDebug.length() > 0) {
            debug = Boolean.parseBoolean(strDebug);
        }

        // These starting values reach the response only if an exception is thrown before the
        // worker's own values are read; the catch below then replaces thStatus with the error
        // status.
        int thStatus = STATUS_OK;
        int thPosition = STATUS_BEFORE_STARTING;

        response.setContentType(FTPDeldir.CONTENT_TYPE);

        try (PrintWriter out = response.getWriter()){
            try {
                FTPdeldirThread deldir = new FTPdeldirThread("thD" + Long.toString(System.currentTimeMillis()), ftpParams, debug);

                //change priority, if necessary
                deldir.setPriority(Thread.MIN_PRIORITY);

                deldir.start();

                //there must be at least 1 ms time delay
                int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);
                // join returns after at most timeDelay ms even if the worker is still running, so
                // the values read below may describe an unfinished run. join(0) would wait without
                // limit, which the Math.max guard above rules out.
                deldir.join(timeDelay);

                thStatus = deldir.getStatus();
                thPosition = deldir.getPosition();
                String[] messageList = deldir.getStatusMsg();
                if (messageList != null) {
                    for (String element : messageList) {
                        out.println(element);
                    }
                }
                out.println("totalConnectionTime:" + (deldir.totalEndTime - deldir.totalStartTime));
            } catch (Exception e) {
                thStatus = XrouteFTP.STATUS_ERROR;
                // Errors are reported as one "alle:" line; the "stat:" and "posi:" lines are still
                // written after it.
                out.println("alle:" + e.toString());
                logger.debug(e.getMessage(), e);
            }
            out.println("stat:" + thStatus);
            out.println("posi:" + thPosition);
            request.getSession().invalidate();
        }
    }
}
