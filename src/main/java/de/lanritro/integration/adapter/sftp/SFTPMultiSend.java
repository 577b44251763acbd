/*
 * Serves an HTTP request that triggers a multi-file SFTP upload. It reads the same parameters as
 * the download servlet, starts a SFTPMultiSendThread at minimum priority and polls it every 500 ms
 * until its position reads 1 or time_delay milliseconds pass. If the send thread still reports a
 * remote temporary file at that point, a SFTPDeleteThread with the same connection settings and
 * dir is started to remove it and given up to 10 s. The reply is plain text: the send thread's
 * messages, then a 'stat:' and a 'posi:' line, after which the session is invalidated.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SFTPMultiSend extends HttpServlet {

	private static final long serialVersionUID = 1208572250504614027L;

	private static final String CONTENT_TYPE = "text/plain; charset=windows-1250";

	private static final int STATUS_BEFORE_STARTING = 9;

	private static final int STATUS_ERROR = -1;

	private static final int STATUS_NO_FILE = 2;

	private static final int STATUS_OK = 1;

	/**
	 * Prozess the HTTP request
	 * 
	 * @param request
	 *        The servlet request we are processing
	 * @param response
	 *        The servlet response we are creating
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String host = null;
		int port = 22;
		String login = null;
		String password = null;
		// SFTP-Erweitrung
		String userid = null;
		// SFTP-Erweiterung als IX-URL-Location
		String privatekey = null;

		String dir = null;
		String localFileName = null;
		String remoteFileName = null;
		String renameFileID = null;
		int trialNr = 0;
		boolean DEBUG = true;
		int time_delay = 10000;
		String localDir = null;
		String filter = null;
		int max = 0;
		String delete = null;
		boolean deleteFlag = false;

		host = request.getParameter("host");
		String str_port = request.getParameter("port");
		// Port stays 22 when missing or empty. trialNr, time_delay and max below are required, and
		// a missing or non-numeric value throws NumberFormatException out of service.
		if (str_port != null && str_port.length() > 0) port = Integer.parseInt(str_port);
		login = request.getParameter("login");
		password = request.getParameter("password");
		// SFTP-Erweiterung
		userid = request.getParameter("userid");
		// SFTP-Erweiterung als IX-URL-Location
		privatekey = request.getParameter("privatekey");

		dir = request.getParameter("dir");
		localFileName = request.getParameter("localFileName");
		renameFileID = request.getParameter("renameFileID");
		remoteFileName = request.getParameter("remoteFileName");
		// FTP-Erweiterung
		String str_debug = request.getParameter("debug");
		if (str_debug != null && str_debug.length() > 0) DEBUG = Boolean.valueOf(str_debug);
		trialNr = Integer.parseInt(request.getParameter("trialNr"));
		time_delay = Integer.parseInt(request.getParameter("time_delay"));
		localDir = request.getParameter("localDir");
		filter = request.getParameter("filter");
		max = Integer.parseInt(request.getParameter("max"));
		delete = request.getParameter("delete");
		if (delete != null && delete.length() > 0) deleteFlag = Boolean.valueOf(delete);

		int thStatus = STATUS_OK;
		int thPosition = STATUS_BEFORE_STARTING;

		// Set the content type for our response. It coulb be:
		// text/plain, text/html
		response.setContentType(CONTENT_TYPE);
		// Get a handle to the printwriter: we'll send our response through
		// this object.

		try (PrintWriter out = response.getWriter()) {

			try {
				SFTPMultiSendThread sendTh = new SFTPMultiSendThread("thS" + System.currentTimeMillis(), host, port, login, password, userid, privatekey, dir, localFileName, renameFileID, remoteFileName, DEBUG, trialNr, localDir, filter, max, deleteFlag);
				sendTh.setPriority(Thread.MIN_PRIORITY);
				sendTh.start();

				// A time_delay of 10000 gives 20 rounds of 500 ms; once position reads 1, adding
				// time_delay to i ends the loop early.
				for (int i = 0, time_delay_loops = time_delay / 500; i < time_delay_loops; i++) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
					}
					if (sendTh.getPosition() == STATUS_OK) i = i + time_delay;
				}

				// remove the temp file left behind by an unfinished upload
				String which_file = sendTh.getWhichFile();
				// The send thread clears this name after each file, so it is non-null only when an
				// upload or rename was still under way when the wait ended.
				if (which_file != null) {
					SFTPDeleteThread deleteTh = new SFTPDeleteThread("thS" + System.currentTimeMillis(), host, port, login, password, userid, privatekey, dir, which_file, DEBUG, 1, null, 1);
					deleteTh.setPriority(Thread.MIN_PRIORITY);
					deleteTh.start();

					int del_time = 10000;
					// Up to 20 rounds of 500 ms, ending early once the delete thread's status is
					// 1, -1 or 2.
					for (int i = 0, del_time_loops = del_time / 500; i < del_time_loops; i++) {
						try {
							Thread.sleep(500);
						}
						catch (InterruptedException e) {
						}
						if (deleteTh.getStatus() == STATUS_OK || deleteTh.getStatus() == STATUS_ERROR || deleteTh.getStatus() == STATUS_NO_FILE) i = i + del_time;
					}
					// Dropping the reference does not stop a delete thread that is still running.
					if (deleteTh.isAlive()) deleteTh = null;
				}

				// Read only after the cleanup wait, so the send thread has had that extra time to
				// progress.
				thStatus = sendTh.getStatus();
				thPosition = sendTh.getPosition();
				String[] messageList = sendTh.getStatusMsg();
				if (messageList != null) {
					for (String element : messageList) {
						out.println(element);
					}
				}

			}
			catch (Exception e) {
				// Reached when creating, starting or reading either thread throws; thPosition
				// keeps 9 unless it was already read.
				thStatus = STATUS_ERROR;
				out.println("alle:" + e.toString());
			}

			out.println("stat:" + thStatus);
			out.println("posi:" + thPosition);
			request.getSession().invalidate();
		}
		return;
	}

}
