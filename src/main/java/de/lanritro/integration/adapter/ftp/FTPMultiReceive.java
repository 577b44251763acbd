/*
 * Serves an HTTP request that receives several files from an FTP server through an
 * FTPmultireceiveThread. It passes the request's FTPparameters, local file name and local
 * directory to the worker. It waits at most the configured delay, then writes the worker's
 * FTPResponse as an XML document, and finally invalidates the session.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;
import de.lanritro.integration.adapter.ftp.common.FTPResponse;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright(value = "Copyright by LanriTro GmbH. All rights reserved.")
public class FTPMultiReceive extends HttpServlet {
    private static final long serialVersionUID = -242091904616066750L;

    private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";
    private static final Logger LOGGER = LoggerFactory.getLogger(FTPMultiReceive.class);

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Debug is on unless a non-empty "debug" parameter other than "true" (case ignored) is
        // given.
        boolean debug = true;

        // getParameter returns null for an absent parameter, and null is passed on to the worker
        // unchanged.
        String localFileName = request.getParameter("localFileName");

        String strDebug = request.getParameter("debug");
        if (strDebug != null && strDebug.length() > 0) {
            debug = Boolean.parseBoolean(strDebug);
        }

        String localDir = request.getParameter("localDir");

        //read parameters -> all are transferred here -> FTPparameters
        FTPparameters ftpParams = new FTPparameters(request);

        response.setContentType(FTPMultiReceive.CONTENT_TYPE);

        try (PrintWriter out = response.getWriter()) {
            try {
                FTPmultireceiveThread receive;
                receive = new FTPmultireceiveThread("thS" + Long.toString(System.currentTimeMillis()), ftpParams, localFileName, debug, localDir);

                //change priority, if necessary
                receive.setPriority(Thread.MIN_PRIORITY);
                receive.start();

                //there must be at least 1 ms time delay
                int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);
                // join returns after at most timeDelay ms, and the response is read whether or not
                // the worker has finished. The delay is at least 1 ms because join(0) would wait
                // without limit.
                receive.join(timeDelay);

                //get server's response
                FTPResponse ftpResponse = receive.getResponse();

                // asXML serializes the whole document into the UTF-8 response declared in
                // CONTENT_TYPE.
                out.write(ftpResponse.getDocument().asXML());
            } catch (Exception e) {
                // On any exception, including a failure while fetching or serializing the
                // response, the body is a single "alle:" text line instead of XML, although the
                // content type stays text/xml.
                out.println("alle:" + e.toString());
                LOGGER.debug(e.getMessage(), e);
            }
            request.getSession().invalidate();
        }
    }
}
