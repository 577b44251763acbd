package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright(value = "Copyright by LanriTro GmbH. All rights reserved.")
public class FTPDir extends HttpServlet {
    private static final long serialVersionUID = 5102712405883124705L;
    private static final String CONTENT_TYPE = "text/plain; charset=UTF-8";
    private static final int STATUS_OK = 1;
    private static final int STATUS_ERROR = -1;
    private static Logger logger = LoggerFactory.getLogger(FTPDir.class);

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Debug is on unless a non-empty "debug" parameter is given; any value other than "true"
        // in any case turns it off.
        boolean debug = true;
        //read parameters -> all are transferred here -> FTPparameters
        FTPparameters ftpParams = new FTPparameters(request);
        String strDebug = request.getParameter("debug");
        if (strDebug != null && strDebug.length() > 0) {
            debug = Boolean.parseBoolean(strDebug);
        }

        response.setContentType(FTPDir.CONTENT_TYPE);

        try (PrintWriter out = response.getWriter()){
            try {
                // The name is only a label with the current milliseconds; two requests in the same
                // millisecond get the same name.
                FTPdirThread dir = new FTPdirThread("thL" + Long.toString(System.currentTimeMillis()), ftpParams, debug);

                //change priority, if necessary
                dir.setPriority(Thread.MIN_PRIORITY);

                // The thread runs at minimum priority so a listing yields to other work in the
                // container.
                dir.start();

                //there must be at least 1 ms time delay
                int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);
                // join(0) would wait without limit, so the delay is kept at 1 ms or more. After
                // the delay the thread may still be running, and the status read next is whatever
                // it holds at that moment.
                dir.join(timeDelay);

                int thStatus = dir.getStatus();
                if (thStatus == STATUS_OK) {
                    Document list = DOM4jUtils.createDocumentWithRootElement("list");
                    // Names are filtered to valid XML 1.0 characters before they become element
                    // text.
                    for (String name : dir.getResultDirectories()) {
                        DOM4jUtils.addTextElement(list.getRootElement(), "directory", XML10Support.filterToValidXmlString(name));
                    }
                    for (String name : dir.getResultFiles()) {
                        DOM4jUtils.addTextElement(list.getRootElement(), "file", XML10Support.filterToValidXmlString(name));
                    }
                    out.println(list.getRootElement().asXML());
                } else if (thStatus == STATUS_ERROR) {
                    out.println("ErrorPrintStreamLog:" + dir.getStatusMsg());
                } else {
                    //no file (2) or the position where the thread still runs
                    out.println("ErrorPrintStreamLog:" + thStatus);
                }
                // Printed in every case, including errors and a thread still running, from
                // whatever the two fields hold now.
                out.println("totalConnectionTime:" + (dir.totalEndTime - dir.totalStartTime));
            } catch (Exception e) {
                // Failures go into the body with the same prefix as thread errors, not into the
                // HTTP status.
                out.println("ErrorPrintStreamLog:" + e.toString());
                logger.debug(e.getMessage(), e);
            }
            // The session is dropped after each request so none is left behind by this servlet.
            request.getSession().invalidate();
        }
    }
}
