/*
 * Downloads several files from an SFTP server on its own thread. After login and an optional
 * change of directory, it lists remote names matching filter and keeps at most max of them. It
 * fetches each into localDir, first as the name plus '.tmp' and then renamed to the final name,
 * and deletes the remote file afterwards when deleteFlag is set. A failure on one file is recorded
 * and the loop moves on; a failure before the loop ends the run. position, status and the message
 * list are volatile and the list is synchronized, so the polling servlet thread sees progress.
 * position reads 1 once run is over, and status ends as 1, as 2 when no file matched, or as -1.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SFTPMultiReceiveThread extends Thread {

	private static final int STATUS_AFTER_CONNECT = 8;

	private static final int STATUS_AFTER_LOGIN = 7;

	private static final int STATUS_AFTER_QUIT = 3;

	private static final int STATUS_AFTER_SETTINGS = 6;

	private static final int STATUS_AFTER_TRANSFER = 5;

	private static final int STATUS_BEFORE_STARTING = 9;

	private static final int STATUS_ERROR = -1;

	private static final int STATUS_NO_FILE = 2;

	private static final int STATUS_OK = 1;

	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPMultiReceiveThread.class);

	private boolean DEBUG = true;

	private boolean deleteFlag = false;

	private String dir = null;

	private String filter = null;

	private String host = null;

	private String localDir = null;

	private String localFileName = null;

	private String login = null;

	private int max = 0;

	private String password = null;

	// SFTP-Erweiterung
	private String userid = null;

	// SFTP-Erweiterung als IX-URL-Location
	private String privatekey = null;

	/**
	 * This default is always overwritten by the constructor.
	 */
	private int port = 21;

	private volatile int position = STATUS_BEFORE_STARTING;

	private String remoteFileName = null;

	private XSFTPClient sftp = null;

	private volatile int status = STATUS_BEFORE_STARTING;

	private volatile List<String> statusMessages = null;

	public SFTPMultiReceiveThread(
		String thread_name,
		String p_host,
		int p_port,
		String p_login,
		String p_password,
		// SFTP-Erweiterung
		String p_userid,
		// SFTP-Erweiterung als IX-URL-Location
		String p_privatekey,
		String p_dir,
		String p_localFileName,
		String p_renameFileID,
		String p_remoteFileName,
		boolean p_DEBUG,
		int p_trialNr,
		String p_localDir,
		String p_filter,
		int p_max,
		boolean p_delete)
	{
		super(thread_name);
		status = STATUS_BEFORE_STARTING;
		position = STATUS_BEFORE_STARTING;
		// Synchronized because getStatusMsg may copy the list from another thread while run adds
		// to it.
		statusMessages = Collections.synchronizedList(new ArrayList<>());
		sftp = null;
		host = p_host;
		port = p_port;
		login = p_login;
		password = p_password;
		// SFTP-Erweiterung
		userid = p_userid;
		// SFTP-Erweiterung als IX-URL-Location
		privatekey = p_privatekey;

		dir = p_dir;
		localFileName = p_localFileName;
		remoteFileName = p_remoteFileName;
		// SFTP-Erweiterung
		DEBUG = p_DEBUG;

		localDir = p_localDir;
		filter = p_filter;
		max = p_max;
		deleteFlag = p_delete;

		setName("X4_Sftp_ReceiveMulti " + host + ":" + port);
	}

	public int getPosition() {
		return position;
	}

	public int getStatus() {
		return status;
	}

	public String[] getStatusMsg() {
		return statusMessages.toArray(new String[statusMessages.size()]);
	}

	/**
	 * Accepts only a bare name, which stays inside localDir when appended to it. Null, empty, '.',
	 * '..', any name with '/' or the platform separator, and any name that File.getName would
	 * shorten are rejected, so 'a.txt' passes while 'sub/a.txt' and '../a.txt' fail.
	 */
	private static boolean isPlainFileName(String name) {
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
			return false;
		}
		return name.equals(new File(name).getName());
	}

	@Override
	public void run() {
		try {
			sftp = new XSFTPClient(host, port, this.DEBUG);
			position = SFTPMultiReceiveThread.STATUS_AFTER_CONNECT;
			if (this.privatekey == null) {
				if (!sftp.login(login, password)) {
					throw new Exception("Login failed!");
				}
			}
			else if (!sftp.login(login, password, userid, privatekey)) {
				throw new Exception("Login failed!");
			}
			position = SFTPMultiReceiveThread.STATUS_AFTER_LOGIN;

			/* wenn notig - wechsle das Verzeichnis */
			if (dir != null && !sftp.chdir(dir)) throw new Exception("Directory not existed!");
			// Reached when dir is null or chdir succeeded; an empty dir is still passed to chdir.
			position = STATUS_AFTER_SETTINGS;

			// Only the first inner list of the result is used, as the names to download; a null or
			// empty result means no files.
			List<List<String>> dirAndFileList = sftp.dir2(filter);
			List<String> fileList = null;
			if (dirAndFileList != null && dirAndFileList.size() > 0) {
				fileList = dirAndFileList.get(0);
			}
			// The values from the constructor are dropped; both are set per listed file below.
			localFileName = null;
			remoteFileName = null;

			if (fileList == null || fileList.size() == 0) {
				// Nothing matched: status becomes 2, and position stays 6 until run ends.
				status = STATUS_NO_FILE;
				sftp.disconnect();
			}
			else {
				// No message has been added before this point, so replacing the list loses
				// nothing.
				statusMessages = Collections.synchronizedList(new ArrayList<>());

				// Limit number of files if a Max-Setting exists...
				if (max > 0) {
					// With max 3 and 10 names, only the first 3 are fetched; a max of 0 or below
					// keeps all of them.
					fileList = fileList.subList(0, Math.min(fileList.size(), max));
				}
				for (String item : fileList) {
					// No separator is inserted, so localDir '/in' and item 'a.txt' give
					// '/ina.txt'; localDir needs its trailing separator.
					localFileName = localDir + item;
					remoteFileName = item;

					String filename = remoteFileName == null ? " " : remoteFileName;

					LOGGER.debug(" downloading file " + filename + ". . .");
					statusMessages.add("file: downloading file " + filename + ". . .");

					try {
						// A rejected name is recorded as an 'alle:' message and the loop continues
						// with the next name.
						if (!isPlainFileName(item)) {
							throw new Exception(" Invalid file name: " + item);
						}
						// Fetching to a temporary name keeps a partial download from appearing
						// under the final name.
						sftp.get(remoteFileName, localFileName + ".tmp");
						File tempf = new File(localFileName + ".tmp");
						// If the rename fails, an existing file of the final name is deleted and
						// the rename is tried once more. A second failure leaves the '.tmp' file
						// behind and reports an error.
						if (!tempf.renameTo(new File(localFileName))) {
							File tempf2 = new File(localFileName);
							tempf2.delete();
							if (!tempf.renameTo(new File(localFileName))) {
								throw new Exception(" Cannot rename to: " + localFileName);
							}
						}
						if (deleteFlag) {
							// The remote file is deleted only after the local file is in place
							// under its final name.
							sftp.delete(remoteFileName);
						}
					}
					catch (IOException ioe) {
						// One failed file sets status to -1 for the whole run, but the remaining
						// files are still tried.
						status = STATUS_ERROR;
						statusMessages.add("ioex:" + ioe.toString());
						LOGGER.debug("", ioe);
					}
					catch (Exception e) {
						status = STATUS_ERROR;
						statusMessages.add("alle:" + e.toString());
						LOGGER.debug("", e);
					}
				}

				position = STATUS_AFTER_TRANSFER;

				sftp.disconnect();

				position = STATUS_AFTER_QUIT;
			}
		}
		catch (Exception e) {
			status = STATUS_ERROR;
			statusMessages.add("alle:" + e.toString());
			LOGGER.debug(e.toString());
			try {
				// sftp is null if the client constructor threw; that exception, like any other
				// disconnect failure, is ignored.
				sftp.disconnect();
			}
			catch (Exception e1) {
				// never mind now
			}
		}
		if (status != STATUS_NO_FILE && status != STATUS_ERROR) {
			status = STATUS_OK;
		}
		position = STATUS_OK;

		LOGGER.debug("end of FTP thread");

		return;
	}
}
