/*
 * Runs on its own thread to create a directory path on an SFTP server. It connects and logs in,
 * with login and password or, when a private key location is given, with login, password, userid
 * and that key. It optionally changes into a base directory and creates remoteFileName with mkdirs
 * only if nothing of that name already exists. A caller starts the thread and then polls two
 * values: getPosition steps from 9 through 8, 7 and 6 to 3 and reads 1 once run has ended, and
 * getStatus ends as 1 on success or -1 on any failure. Failure texts are collected and read back
 * with getStatusMsg.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SFTPMkDirThread extends Thread {

	private static final int STATUS_OK = 1;

	private static final int STATUS_ERROR = -1;

	private static final int STATUS_BEFORE_STARTING = 9;

	private static final int STATUS_AFTER_CONNECT = 8;

	private static final int STATUS_AFTER_LOGIN = 7;

	private static final int STATUS_AFTER_SETTINGS = 6;

	private static final int STATUS_AFTER_QUIT = 3;

	private static final int STATUS_NO_FILE = 2;

	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPMkDirThread.class);

	private XSFTPClient sftp = null;

	/**
	 * Outcome of run: stays 9 while running and ends as 1 or -1, since this class never assigns
	 * STATUS_NO_FILE.
	 */
	private int status = STATUS_BEFORE_STARTING;

	/**
	 * Last step reached. It is set to 1 at the very end of run whether the run failed or not, so
	 * this value, not status, tells a poller that the thread has finished.
	 */
	private int position = STATUS_BEFORE_STARTING;

	private List<String> statusMessages = null;

	private String host = null;

	private int port = 22;

	private String login = null;

	private String password = null;

	// SFTP-Erweiterung
	private String userid = null;

	// SFTP-Erweiterung als IX-URL-Location
	private String privatekey = null;

	private String dir = null;

	private String remoteFileName = null;

	private boolean DEBUG = true;

	public SFTPMkDirThread(
		String thread_name,
		String host,
		int port,
		String login,
		String password,
		// SFTP-Erweitrung
		String userid,
		String privatekey,
		String dir,
		String remoteFileName,
		int timeout,
		String mode,
		boolean DEBUG,
		int trialNr)
	{
		super(thread_name);
		status = STATUS_BEFORE_STARTING;
		position = STATUS_BEFORE_STARTING;
		statusMessages = new ArrayList<>();

		this.host = host;
		this.port = port;
		this.login = login;
		this.password = password;
		// SFTP-Erweiterung
		this.userid = userid;
		this.privatekey = privatekey;

		this.dir = dir;
		this.remoteFileName = remoteFileName;

		this.DEBUG = DEBUG;

		// Replaces the name given to super; e.g. host h and port 22 give 'X4_Sftp_MkDir h:22'.
		setName("X4_Sftp_MkDir " + host + ":" + port);
	}

	@Override
	public void run() {
		try {
			sftp = new XSFTPClient(host, port, this.DEBUG);
			position = STATUS_AFTER_CONNECT;
			// Without a private key location the two-argument password login is used, otherwise
			// the four-argument login; a false result from either aborts the run.
			if (this.privatekey == null) {
				if (!sftp.login(login, password)) {
					throw new Exception("Login failed!");
				}
			}
			else if (!sftp.login(login, password, userid, privatekey)) {
				throw new Exception("Login failed!");
			}
			position = STATUS_AFTER_LOGIN;

			/* wenn noetig - wechsle das Verzeichnis */
			position = STATUS_AFTER_SETTINGS;
			// bei sftp Prüfung ob der übergebene Pfad als Verzeichnis existiert.
			if (dir != null && dir.trim().length() > 0) {
				// A null, empty or blank dir keeps the login directory; only a non-blank dir is
				// changed into, and a failed change aborts the run.
				if (!sftp.chdir(dir)) throw new Exception("Directory not existed!");
			}

			// An existing entry of that name counts as failure: the exception lands in the catch
			// below, sets status to -1 and adds an 'alle:' message, so mkdirs runs only for a new
			// name.
			if (checkDirName(this.sftp, remoteFileName)) {
				// Der Pfad existiert!
				throw new Exception("The directory " + remoteFileName + " already exists!");
			}
			else {
				sftp.mkdirs(remoteFileName);
				sftp.disconnect();
				position = STATUS_AFTER_QUIT;
			}
		}
		catch (IOException ioe) {
			status = STATUS_ERROR;
			statusMessages.add("ioex:" + ioe.toString());
			LOGGER.debug("", ioe);
			try {
				// sftp is still null if the client constructor threw. The resulting exception,
				// like any other disconnect failure, is swallowed so the run still reaches its
				// final status update.
				sftp.disconnect();
			}
			catch (Exception e) {
				// never mind now
			}
		}
		catch (Exception e) {
			status = STATUS_ERROR;
			statusMessages.add("alle:" + e.toString());
			LOGGER.debug("", e);
			try {
				sftp.disconnect();
			}
			catch (Exception e1) {
				// never mind now
			}
		}
		// Any status not marked as an error by this point means success.
		if (status != STATUS_NO_FILE && status != STATUS_ERROR) {
			status = STATUS_OK;
		}
		position = STATUS_OK;

		LOGGER.debug("end of FTP thread");

		return;
	}

	public int getStatus() {
		return this.status;
	}

	public int getPosition() {
		return this.position;
	}

	public String[] getStatusMsg() {
		return statusMessages.toArray(new String[statusMessages.size()]);
	}

	/**
	 * Prüft, ob der Zielname mit Directory-Pfad bereits im SFTPServer existiert. Wenn ja, dann exists = true
	 */
	private boolean checkDirName(XSFTPClient p_ftp, String targetFileName) {
		// Es wird geprueft, ob der Verzeichnispfad und entsprechender Filename bereits existiert.
		return p_ftp.exist(targetFileName);
	}

}
