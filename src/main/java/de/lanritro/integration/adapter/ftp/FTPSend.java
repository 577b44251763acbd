package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/********************************************************************************************************************
* Servlet for sending file to remote FTP server
*******************************************************************************************************************/
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPSend extends HttpServlet
{
	private static final long serialVersionUID = 4037886479813936724L;
	private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";

	private static final int STATUS_OK = 1;
	private static final int STATUS_ERROR = -1;

	private static final int STATUS_AFTER_RENAME = 4;
	private static final int STATUS_AFTER_QUIT = 3;
	private static final Logger LOGGER = LoggerFactory.getLogger(FTPSend.class);

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		int status = STATUS_OK;

		// default value - write debug info to protocol
		boolean debug = true;

		// get required parameters from HttpServletRequest
		FTPparameters ftpParams = new FTPparameters(request);
		String localFileName = request.getParameter("localFileName");
		String renameFileID = request.getParameter("renameFileID");
		String strDebug = request.getParameter("debug");

		// adjust parameter debug (write debug info to protocol)
		if(strDebug != null && strDebug.length() > 0)
		{
			debug = Boolean.parseBoolean(strDebug);
		}

		// Setting output type
		response.setContentType(CONTENT_TYPE);
		try (PrintWriter out = response.getWriter();)
		{

			try
			{
				// create and start sending thread 
				FTPsendThread send = new FTPsendThread("thS" + Long.toString(System.currentTimeMillis()), ftpParams,
						localFileName, renameFileID, debug);

				send.setPriority(Thread.MIN_PRIORITY);
				send.start();

				// if "ftpParams.getTimeDelay()" is below 1 then use 1
				int timeDelay = Math.max(ftpParams.getTimeDelay(), 1);

				send.join(timeDelay);

				// if the sending did not complete, try to delete the
				// temporary file on the remote server
				int where = send.getStatus();
				// OK, after-quit (3) and after-rename (4) count as done. Any other value,
				// including a thread still running after the join, triggers removal of the
				// temporary remote file.
				boolean workNotCompleted = (where != STATUS_OK && where != STATUS_AFTER_QUIT && where != STATUS_AFTER_RENAME);
				if ((ftpParams.getRemoteFileName() != null) && workNotCompleted)
				{

					// The temporary name is remote name + trial number + ".tmp", e.g. "out.txt"
					// with trial 2 gives "out.txt2.tmp". Max and trial are reset to 1 and the
					// filter is cleared so the delete thread targets only that one name.
					ftpParams.setRemoteFileName(ftpParams.getRemoteFileName() + ftpParams.getTrialNr() + ".tmp");
					ftpParams.setMax(1);
					ftpParams.setTrialNr(1);
					ftpParams.setFilter(null);

					// create and start deleting thread
					FTPDeleteThread delete = new FTPDeleteThread("thS" + Long.toString(System.currentTimeMillis()), ftpParams, debug);

					delete.setPriority(Thread.MIN_PRIORITY);
					delete.start();

					// The delete thread also gets at most timeDelay, and its outcome is not
					// written to the response.
					delete.join(timeDelay);
				}

				// write status messages to servlet
				String[] messageList = send.getStatusMsgList();
				if (messageList != null)
				{
					for (String element : messageList)
					{
						out.println(element);
					}
				}

				// write total connection time to servlet
				out.println("totalConnectionTime:" + (send.totalEndTime - send.totalStartTime));

				int thStatus = send.getStatus();
				if (STATUS_OK != thStatus)
				{
					status = STATUS_ERROR;
					if (thStatus == STATUS_ERROR)
					{
						out.println("log:" + send.getStatusMsg());
					}
					else
					{
						out.println(thStatus);
					}
				}
			}
			catch (Exception e)
			{
				status = STATUS_ERROR;
				out.println("log:" + e.toString());
				LOGGER.debug(e.getMessage(), e);
			}

			// "OK" is written only when neither the thread nor this servlet reported an error.
			if (status == STATUS_OK)
			{
				out.println("OK");
			}
			// The session is discarded after each request, so nothing is kept between calls.
			request.getSession().invalidate();
		}
	}
}
