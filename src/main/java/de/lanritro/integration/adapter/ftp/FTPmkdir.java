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

/***************************************************************************
 * servlet that does nothing else than creating a new remote directory
 ***************************************************************************/
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPmkdir extends HttpServlet 
{
	private static final long serialVersionUID = -1550548452009690933L;
	private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";

	private static final int STATUS_OK = 1;
	private static final int STATUS_BEFORE_STARTING = 9;

	private static final Logger LOGGER = LoggerFactory.getLogger(FTPmkdir.class);

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException 
	{
		// default value - write debug info to protocol
		boolean debug = true;
		// the name of the new directory
		String newDirName = null;

		// get required parameters from HttpServletRequest
		FTPparameters ftpParams = new FTPparameters(request);
		newDirName = request.getParameter("newDirName");

		// These defaults are reported if the thread cannot be created or started. In that case the
		// position stays 9.
		int thStatus = STATUS_OK;
		int thPosition = STATUS_BEFORE_STARTING;

		// Setting output type
		response.setContentType(CONTENT_TYPE);
		try (PrintWriter out = response.getWriter();)
		{
			try
			{
				// create and start make directory thread 
				FTPmkdirThread mkdir = new FTPmkdirThread("thD" + Long.toString(System.currentTimeMillis()), ftpParams, newDirName, debug);

				mkdir.setPriority(Thread.MIN_PRIORITY);
				mkdir.start();

				// if "ftpParams.getTimeDelay()" is below 1 then use 1
				int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);

				// wait at most timeDelay milliseconds for the mkdir thread to finish
				mkdir.join(timeDelay);

				// Status and position are read even if the thread is still running after the wait.
				thStatus = mkdir.getStatus();
				thPosition = mkdir.getPosition();

				// write status messages to servlet
				String[] messageList = mkdir.getStatusMsg();
				if (messageList != null)
				{
					for (String element : messageList)
					{
						out.println(element);
					}
				}
				// write total connection time to servlet
				out.println("totalConnectionTime:" + (mkdir.totalEndTime - mkdir.totalStartTime));

			}
			catch (Exception e)
			{
				thStatus = XrouteFTP.STATUS_ERROR;
				out.println("alle:" + e.toString());
				LOGGER.debug(e.getMessage(), e);
			}

			// Unlike FTPSend, "stat:" and "posi:" lines are always written, also after an
			// exception, and no "OK" line is written.
			out.println("stat:" + thStatus);
			out.println("posi:" + thPosition);
			request.getSession().invalidate();
		}
	}
}
