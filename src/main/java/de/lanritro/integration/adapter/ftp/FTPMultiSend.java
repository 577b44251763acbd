/*
 * Serves an HTTP request that uploads files to an FTP server through an FTPmultisendThread. It
 * waits at most the configured delay for that worker. If the worker reports a file name, it reuses
 * the same FTPparameters to run an FTPDeleteThread for that one remote file and waits for it with
 * the same delay. The response holds only the send worker's messages, connection time, status and
 * position, followed by session invalidation.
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
public class FTPMultiSend extends HttpServlet {
	private static final long serialVersionUID = 1608557719580345820L;

	private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";
	private static final int STATUS_OK = 1;
	private static final int STATUS_BEFORE_STARTING = 9;

	private static final Logger LOGGER = LoggerFactory.getLogger(FTPMultiSend.class);

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// debug is fixed at true here and handed to both the send and the delete thread.
		boolean debug = true;
		// obtain data to transfer
		String localFileName = request.getParameter("localFileName");
		String renameFileID = request.getParameter("renameFileID");
		String localDir = request.getParameter("localDir");
		// read parameters -> all are transferred here -> FTPparameters
		FTPparameters ftpParams = new FTPparameters(request);
		int thStatus = STATUS_OK;
		int thPosition = STATUS_BEFORE_STARTING;
		response.setContentType(FTPMultiSend.CONTENT_TYPE);

		try (PrintWriter out = response.getWriter();) {
			try {
				FTPmultisendThread send = new FTPmultisendThread("thS" + Long.toString(System.currentTimeMillis()), ftpParams, localFileName, renameFileID, debug,
						localDir);
				// change priority, if necessary
				send.setPriority(Thread.MIN_PRIORITY);
				send.start();
				// there must be at least 1 ms time delay
				int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);
				send.join(timeDelay);
				// if set-> delete this uploaded file
				String whichFile = send.getWhichFile();
				// The delete runs only after the send wait has ended; the send worker may still be
				// running at that point.
				if (whichFile != null) {
					// set all parameters to FTPparameters
					ftpParams.setRemoteFileName(whichFile);
					ftpParams.setMax(1);
					ftpParams.setFilter(null);
					ftpParams.setTrialNr(1);
					// delete uploaded file
					FTPDeleteThread delth = new FTPDeleteThread("thS" + Long.toString(System.currentTimeMillis()), ftpParams, debug);
					// change priority, if necessary
					delth.setPriority(Thread.MIN_PRIORITY);
					delth.start();
					// there must exist at least 1 ms time delay
					delth.join(timeDelay);
				}
				// Only the send worker's status and position reach the "stat:" and "posi:" lines.
				thStatus = send.getStatus();
				thPosition = send.getPosition();
				String[] messageList = send.getStatusMsg();
				if (messageList != null)
					for (String element : messageList)
						out.println(element);
				out.println("totalConnectionTime:" + (send.totalEndTime - send.totalStartTime));
			} catch (Exception e) {
				thStatus = XrouteFTP.STATUS_ERROR;
				out.println("alle:" + e.toString());
				LOGGER.debug(e.getMessage(), e);
			}
			out.println("stat:" + thStatus);
			out.println("posi:" + thPosition);
			request.getSession().invalidate();
		}
	}
}
