/*
 * Uploads several local files to an SFTP server on its own thread. It first lists localDir and
 * keeps the regular files whose names match filter; with none, it only logs a warning and sets
 * status 2, without connecting. Otherwise it logs in and optionally changes the remote directory.
 * For at most max files, it uploads each under a temporary name, deletes any remote file already
 * holding the local file's name, and renames the upload to that name; when deleteFlag is set, it
 * then deletes the local file. A failure on one file is recorded and the loop continues; position
 * reads 1 once run has ended.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.SimpleGlobber;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SFTPMultiSendThread extends Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPMultiSendThread.class);

	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	private static final int STATUS_AFTER_CONNECT = 8;

	private static final int STATUS_AFTER_LOGIN = 7;

	private static final int STATUS_AFTER_QUIT = 3;

	private static final int STATUS_AFTER_SETTINGS = 6;

	private static final int STATUS_AFTER_TRANSFER = 5;

	private static final int STATUS_BEFORE_STARTING = 9;

	private static final int STATUS_ERROR = -1;

	private static final int STATUS_NO_FILE = 2;

	private static final int STATUS_OK = 1;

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

	private int port = 22;

	private int position = STATUS_BEFORE_STARTING;

	private String remoteFileName = null;

	private String renameFileID = null;

	private XSFTPClient sftp = null;

	private int status = STATUS_BEFORE_STARTING;

	private List<String> statusMessages = null;

	private int trialNr = 0;

	/**
	 * Remote temporary name of the upload in progress, which the caller reads through getWhichFile
	 * to remove leftovers; null between files and after the loop.
	 */
	private String which_file = null;

	public SFTPMultiSendThread(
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
		statusMessages = new ArrayList<>();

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
		renameFileID = p_renameFileID;
		remoteFileName = p_remoteFileName;
		// SFTP-Erweiterung
		DEBUG = p_DEBUG;
		trialNr = p_trialNr;

		localDir = p_localDir;
		filter = p_filter;
		max = p_max;
		deleteFlag = p_delete;
		setName("X4_Sftp_SendMulti " + host + ":" + port);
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

	public String getWhichFile() {
		return which_file;
	}

	@Override
	public void run() {
		try {
			File[] fileList = new File(localDir).listFiles();
			// listFiles returns null when localDir is not a readable directory; globbedFiles then
			// stays empty, so the no-file branch is taken. A null localDir makes new File throw,
			// which the outer catch records.
			if (fileList == null) max = -1;
			localFileName = null;
			remoteFileName = null;
			renameFileID = null;
			List<File> globbedFiles = new ArrayList<>();
			SimpleGlobber glob = new SimpleGlobber();
			glob.setMatchSpec(filter);
			if (fileList != null) {
				for (File file : fileList) {
					// Directories and other non-regular entries are skipped even when their names
					// match.
					if (file.isFile() && glob.isMatched(file.getName())) globbedFiles.add(file);
				}
			}

			// The connection is made only when there is something to send.
			if (!globbedFiles.isEmpty()) {
				sftp = new XSFTPClient(host, port, this.DEBUG);
				position = SFTPMultiSendThread.STATUS_AFTER_CONNECT;
				if (this.privatekey == null) {
					if (!sftp.login(login, password)) {
						throw new Exception("Login failed!");
					}
				}
				else if (!sftp.login(login, password, userid, privatekey)) {
					throw new Exception("Login failed!");
				}
				position = SFTPMultiSendThread.STATUS_AFTER_LOGIN;
				// A null dir keeps the login directory; a failed change aborts the whole run.
				if (dir != null && !sftp.chdir(dir)) throw new Exception("Directory not existed!");
				position = STATUS_AFTER_SETTINGS;

				// Limit number of files if a Max-Setting exists...
				if (max > 0) {
					// With max 2 and 5 matches, the first 2 in listFiles order are sent; a max of
					// 0 or below sends all of them.
					int limit = Math.min(max, globbedFiles.size());
					globbedFiles = globbedFiles.subList(0, limit);
				}

				// Now upload all files...
				for (File file : globbedFiles) {
					localFileName = file.getAbsolutePath();
					renameFileID = file.getName();
					remoteFileName = "ixroute" + System.currentTimeMillis();

					LOGGER.debug("sending to file:" + renameFileID + "...");
					statusMessages.add("file: sending to file:" + renameFileID + "...");
					// The temporary name joins the timed base with trialNr and '.tmp'; e.g. time
					// 1000 and trialNr 2 give 'ixroute10002.tmp'. The file appears under its real
					// name only after the rename.
					which_file = remoteFileName + trialNr + ".tmp";
					try {
						sftp.put(localFileName, which_file);

						// Ein bereits existierendes Zielfile wird vor dem Umbenennen geloescht.
						try {
							// Any exception from the existence check or the delete is ignored, and
							// the rename is still tried.
							if (sftp.exist(renameFileID)) {
								sftp.delete(renameFileID);
							}
						}
						catch (Exception pe) {
							// filename does not exists. Fine!
						}
						// A false rename result becomes an IOException, reported with the 'ioex:'
						// prefix.
						if (!sftp.rename(which_file, renameFileID)) throw new IOException("Rename failed: " + which_file);
						which_file = null; // temp file renamed, nothing left to clean up
						if (deleteFlag) {
							try {
								// The local file is removed only after the rename succeeded.
								File inputFile = new File(localFileName);
								inputFile.delete();
							}
							catch (Exception e) {
								status = STATUS_ERROR;
								statusMessages.add("ioex:" + e.toString());
							}
						}
					}
					catch (IOException ioe) {
						// One failed file sets status to -1 for the whole run; the remaining files
						// are still sent.
						status = STATUS_ERROR;
						statusMessages.add("ioex:" + ioe.toString());
						LOGGER.debug(ioe.toString());
					}
					catch (Exception e) {
						status = STATUS_ERROR;
						statusMessages.add("alle:" + e.toString());
						LOGGER.debug(e.toString());
					}
					// Cleared after every file, failed or not, so only an upload still running
					// when the caller stops waiting leaves a name to clean up.
					which_file = null;
				}

				position = STATUS_AFTER_TRANSFER;

				sftp.disconnect();

				position = STATUS_AFTER_QUIT;
			}
			else {
				// No file matched: the warning names the current action label and the filter, and
				// position stays 9 until run ends.
				LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), filter));
				status = STATUS_NO_FILE;
			}
		}
		catch (Exception e) {
			status = STATUS_ERROR;
			statusMessages.add("alle:" + e.toString());
			LOGGER.debug("", e);
			try {
				// sftp is null when the failure came before connecting; the resulting exception is
				// ignored.
				sftp.disconnect();
			}
			catch (Exception e1) {
				// never mind now
			}
		}
		// Any status not marked as 2 or -1 means success.
		if (status != STATUS_NO_FILE && status != STATUS_ERROR) {
			status = STATUS_OK;
		}
		position = STATUS_OK;

		LOGGER.debug("end of FTP thread");

		return;
	}

}
