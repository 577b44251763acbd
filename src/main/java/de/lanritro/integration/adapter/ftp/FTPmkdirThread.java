/*
 * Creates one directory on an FTP server from a background thread. run connects with the values in
 * the parameters object, logs in, picks active or passive mode, changes into the configured
 * directory and sets the timeout. It then stops if the name already exists as a file or as a
 * directory, and otherwise issues mkdir. Callers read the outcome through getStatus, getPosition
 * and getStatusMsg once the thread has ended: position is the last step reached and status is the
 * result.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.client.FolderAlreadyExistException;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPmkdirThread extends Thread {
	/**
	 * Status codes shared by status and position: 1 and -1 are final results and the others mark
	 * steps reached; 2 is used here only when the directory already existed.
	 */
	private static final int STATUS_OK                 =  1;
	private static final int STATUS_ERROR              = -1;
	private static final int STATUS_BEFORE_STARTING    =  9;
	private static final int STATUS_AFTER_CONNECT      =  8;
	private static final int STATUS_AFTER_LOGIN        =  7;
	private static final int STATUS_AFTER_SETTINGS     =  6;
	private static final int STATUS_AFTER_QUIT         =  3;
	private static final int STATUS_NO_FILE            =  2;

	private static Logger logger = LoggerFactory.getLogger(FTPmkdirThread.class);
	private FTPClientCommons ftp = null;
	private int status        = STATUS_BEFORE_STARTING;
	private int position      = STATUS_BEFORE_STARTING;
	private List<String> statusMessages  = null;
	private String newDirName = null;
	private FTPparameters ftpParams;
	private boolean debug     = true;
	protected long totalStartTime   = 0;
	protected long totalEndTime     = 0;

	public FTPmkdirThread(String threadName, FTPparameters ftpParams, String newDirName, boolean debug) {
		super(threadName);
		status        = STATUS_BEFORE_STARTING;
		position      = STATUS_BEFORE_STARTING;
		statusMessages  = new ArrayList<String>();
		this.newDirName = newDirName;
		this.debug      = debug;
		this.ftpParams = ftpParams;
		this.setName("X4_Ftp_MkDir " + ftpParams.getHost() + ":" + ftpParams.getPort());
	}

	/**
	 * Each catch records the outcome, stamps totalEndTime and quits. If the failure came before
	 * the client was created, ftp is still null, so quit throws and the empty catch absorbs it.
	 */
	public void run() {
		try {
			logger.debug("Creating client");
			this.totalStartTime = System.currentTimeMillis();
			ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), debug);
			position = STATUS_AFTER_CONNECT;
			logger.debug("Trying to login");
			ftp.login(ftpParams.getLogin(), ftpParams.getPassword());
			position = STATUS_AFTER_LOGIN;

			logger.debug("Setting connection mode");
			if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
				ftp.setACTIVEConnectMode();
			else
				ftp.setPASSIVEConnectMode();
			logger.debug("Setting directory");
			ftp.chdir(ftpParams.getDir());
			ftp.setTimeout(ftpParams.getTimeout());
			position = STATUS_AFTER_SETTINGS;

			// The file test runs first and ends as STATUS_ERROR through the FTPException catch,
			// whereas an existing directory ends as STATUS_NO_FILE through its own catch.
			if (checkFileName(ftp,newDirName)) {
				throw new FTPException("The file " + newDirName + " already exists!");
			}
			if (checkDirName(ftp,newDirName)) {
				throw new FolderAlreadyExistException("The directory " + newDirName + " already exists!");
			}

			ftp.mkdir(newDirName);
			this.totalEndTime = System.currentTimeMillis();
			try {
				ftp.quit();
			} catch (Exception ex) { }
			position = STATUS_AFTER_QUIT;

		} catch (FolderAlreadyExistException faex) {
			status = STATUS_NO_FILE;
			statusMessages.add("faex:" + faex.toString());

			FTPUtils.println(debug, faex.toString());
			logger.debug(faex.getMessage(), faex);
			try {
				this.totalEndTime = System.currentTimeMillis();
				ftp.quit();
			} catch (Exception ex) {
			}
		} catch (FTPException ftpe) {
			status = STATUS_ERROR;
			statusMessages.add("ftpe:" + ftpe.toString());

			FTPUtils.println(debug, ftpe.toString());
			logger.debug(ftpe.getMessage(), ftpe);
			try {
				this.totalEndTime = System.currentTimeMillis();
				ftp.quit();
			} catch (Exception ex) {
			}
		} catch (IOException ioe) {
			status = STATUS_ERROR;
			statusMessages.add("ioex:" + ioe.toString());

			FTPUtils.println(debug, ioe.toString());
			logger.debug(ioe.getMessage(), ioe);
			try {
				this.totalEndTime = System.currentTimeMillis();
				ftp.quit();
			} catch (Exception ex) {
			}
		} catch (Exception e) {
			status = STATUS_ERROR;
			statusMessages.add("alle:" + e.toString());

			FTPUtils.println(debug, e.toString());
			logger.debug(e.getMessage(), e);
			try {
				this.totalEndTime = System.currentTimeMillis();
				ftp.quit();
			} catch (Exception ex) {
			}
		}

		// A run that reached no catch still has status 9, which becomes 1 here; -1 and 2 are kept.
		if ((status != STATUS_NO_FILE) && (status != STATUS_ERROR)) {
			status = STATUS_OK;
		}

		// Set to 1 whatever the outcome, so position 1 means the thread has finished, not that it
		// succeeded.
		position = STATUS_OK;
		FTPUtils.println(debug, "end of FTP thread");
	}

	public int getStatus() {
		return status;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Returns a new array on each call, holding the messages in the order added, each prefixed
	 * with the kind of failure (faex, ftpe, ioex, alle).
	 */
	public String[] getStatusMsg() {
		return statusMessages.toArray(new String[0]);
	}

	/**
	 * Any non-empty listing for the name counts as an existing file, and a null client or name
	 * counts as absent. The session is switched to ASCII first, and any failure is rewrapped as
	 * FTPException with its message, or with an empty one when the cause has none.
	 */
	private boolean checkFileName(FTPClientCommons ftpClient, String targetFileName) throws FTPException {
		if ((ftpClient == null) || (targetFileName == null))
			return false;
		try {
			ftpClient.setASCIITransferType();
			List<String> listings = ftpClient.listFiles(targetFileName);
			return ((listings != null) && (!listings.isEmpty()));
		} catch (Exception e) {
			throw new FTPException(e.getMessage()==null? "" : e.getMessage());
		}
	}

	/**
	 * Probes for a directory by changing into it: success means it exists, and any exception means
	 * it does not. On success the session stays inside that directory, and run then throws without
	 * calling mkdir.
	 */
	private boolean checkDirName(FTPClientCommons ftpClient, String targetFileName) {
		try {
			ftpClient.setASCIITransferType();
			ftpClient.chdir(targetFileName);
			return true;

		} catch (FTPException ex) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
