/*
 * Serves an HTTP request that downloads one file from an FTP server through an FTPreceiveThread.
 * It waits at most the configured delay for the worker, then writes its FTPResponse as XML, or a
 * single "alle:" text line if anything throws, and invalidates the session.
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
public class FTPReceive extends HttpServlet {
	private static final long serialVersionUID = 3209363810883845429L;
	private static final String CONTENT_TYPE = "text/xml; charset=UTF-8";
	private static final Logger LOGGER = LoggerFactory.getLogger(FTPReceive.class);

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// read parameters -> all are transferred here -> FTPparameters
		FTPparameters ftpParams = new FTPparameters(request);
		// getParameter returns null for an absent parameter, and null is passed to the worker
		// unchanged; no debug flag is read or passed here.
		String localFileName = request.getParameter("localFileName");
		response.setContentType(FTPReceive.CONTENT_TYPE);
		try (PrintWriter out = response.getWriter();) {
			try {
				FTPreceiveThread receive;
				receive = new FTPreceiveThread("thS" + Long.toString(System.currentTimeMillis()), ftpParams, localFileName);
				// change priority, if necessary
				receive.setPriority(Thread.MIN_PRIORITY);
				receive.start();
				// there must be at least 1 ms time delay
				int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);
				// join waits at most timeDelay ms, so the response below may be fetched before the
				// worker is done. Math.max keeps the wait from being 0, which would make join wait
				// without limit.
				receive.join(timeDelay);
				// get server's response
				FTPResponse ftpResponse = receive.getResponse();
				// Any exception while fetching or serializing the response falls to the catch
				// below, which replaces the XML with an "alle:" line.
				out.write(ftpResponse.getDocument().asXML());
			} catch (Exception e) {
				out.println("alle:" + e.toString());
				LOGGER.debug(e.getMessage(), e);
			}
			request.getSession().invalidate();
		}
	}
}
