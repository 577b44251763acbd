/*
 * Uploads every regular file in a local directory whose name matches a glob filter to an FTP
 * server on a background thread. run lists and filters the files before connecting and opens a
 * session only when something matched. For each file it writes to a temporary remote name, removes
 * any existing target and renames the temporary file onto it, then optionally deletes the local
 * file. The caller reads the results through status, position, the message list and whichFile,
 * which names the temporary remote file of a transfer that did not complete.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;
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

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPmultisendThread extends Thread {
	private static final Logger LOGGER = LoggerFactory.getLogger(FTPmultisendThread.class);
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	/**
	 * Status codes shared by status and position: 1 and -1 are results, 2 means nothing matched
	 * the filter, and the rest mark the last step reached.
	 */
	private static final int STATUS_OK                 =  1;
	private static final int STATUS_ERROR              = -1;
	private static final int STATUS_BEFORE_STARTING    =  9;
	private static final int STATUS_AFTER_CONNECT      =  8;
	private static final int STATUS_AFTER_LOGIN        =  7;
	private static final int STATUS_AFTER_SETTINGS     =  6;
	private static final int STATUS_AFTER_TRANSFER     =  5;
	private static final int STATUS_AFTER_QUIT         =  3;
	private static final int STATUS_NO_FILE            =  2;

	private FTPClientCommons ftp = null;
	private int status        = STATUS_BEFORE_STARTING;
	private int position      = STATUS_BEFORE_STARTING;
	private List<String> statusMessages  = null;
	private String localFileName = null;
	private String renameFileID  = null;
	private String localDir      = null;
	private boolean debug        = true;
	private String whichFile     = null;
	protected long totalStartTime   = 0;
	protected long totalEndTime     = 0;

	private FTPparameters ftpParams;

	public FTPmultisendThread(String threadName, FTPparameters ftpParams, String localFileName, String renameFileID, boolean debug, String localDir) {
		super(threadName);
		status        = STATUS_BEFORE_STARTING;
		position      = STATUS_BEFORE_STARTING;
		statusMessages  = new ArrayList<String>();
		this.localFileName = localFileName;
		this.renameFileID  = renameFileID;
		this.debug         = debug;
		this.localDir      = localDir;
		this.ftpParams     = ftpParams;
		this.setName("X4_Ftp_Sendmulti " + ftpParams.getHost() + ":" + ftpParams.getPort());
	}

	public void run() {
		try {
			File file = new File(localDir);
			// listFiles returns null when localDir is not a readable directory; the run then finds
			// no files and ends with STATUS_NO_FILE without connecting.
			File[] fileList = file.listFiles();

			int counter = 0;
			if (fileList == null) {
				// hier koennen wir schon abbrechen!
				ftpParams.setMax(-1);
			}

			localFileName = null;
			ftpParams.setRemoteFileName(null);
			renameFileID = null;

			List<File> globbedFiles = new ArrayList<File>();
			SimpleGlobber glob = new SimpleGlobber();
			glob.setMatchSpec(ftpParams.getFilter());
			if (fileList != null) {
				for (File fileEntry : fileList) {
					if (fileEntry.isFile() && glob.isMatched(fileEntry.getName())) {
						globbedFiles.add(fileEntry);
					}
				}
			}

			if (!globbedFiles.isEmpty()) {
				this.totalStartTime = System.currentTimeMillis();
				ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), debug);
				position = STATUS_AFTER_CONNECT;
				ftp.login(ftpParams.getLogin(), ftpParams.getPassword());
				position = STATUS_AFTER_LOGIN;

				if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
					ftp.setACTIVEConnectMode();
				else
					ftp.setPASSIVEConnectMode();

				ftp.chdir(ftpParams.getDir());
				ftp.setTimeout(ftpParams.getTimeout());
				if ("text".equalsIgnoreCase(ftpParams.getFilemode())) {
					ftp.setASCIITransferType();
				} else {
					ftp.setBINARYTransferType();
				}

				position = STATUS_AFTER_SETTINGS;
				counter     = 0;
				// A positive max trims the list up front, so max 3 with 10 matches keeps the first
				// 3 entries of the list; 0 keeps all of them.
				if ((ftpParams.getMax() > 0)) {
					int limit = Math.min(ftpParams.getMax(), globbedFiles.size());
					globbedFiles = globbedFiles.subList(0, limit);
				}

				// An error inside the transfer loop stops the remaining files but still falls
				// through to quit below; errors during connect, login or settings go to the outer
				// catches.
				try {
					for (File globbedFile : globbedFiles) {
						long fileSize = globbedFile.length();
						String fileName = globbedFile.getName();
						localFileName = globbedFile.getAbsolutePath();

						renameFileID = fileName;
						// A fresh temporary base name is built for each file from the current
						// time. The upload goes to that name plus the trial number plus ".tmp", so
						// the target name is written only by the final rename.
						ftpParams.setRemoteFileName("ixroute" + Long.toString(System.currentTimeMillis()));

						// The list was already trimmed for a positive max and 0 means no limit, so
						// this check skips files only when max is negative.
						if ((counter >= ftpParams.getMax()) && (ftpParams.getMax() != 0)) continue;
						counter++;
						FTPUtils.println(debug, "sending to file:" + renameFileID + "...");
						if (ftpParams.isAppend()) {
							statusMessages.add("file: appending to file:" + renameFileID + "...");
						} else {
							statusMessages.add("file: sending to file:" + renameFileID + "...");
						}
						statusMessages.add("transferedFileSize:" + fileSize);

						// whichFile holds the temporary remote name while a file is in flight and
						// is cleared after its rename, so a value left after run names the
						// temporary file of the transfer that failed.
						whichFile = ftpParams.getRemoteFileName() + ftpParams.getTrialNr() + ".tmp";
						// In append mode an existing target is first renamed to the temporary
						// name, so the appending put extends its content.
						if (ftpParams.isAppend()) {
							ftp.setASCIITransferType();

							List<String> listings = ftp.listFiles(renameFileID);
							if ((listings != null) && (!listings.isEmpty())) {
								// dann Rename, sonst nicht
								if ("text".equalsIgnoreCase(ftpParams.getFilemode())) {
									ftp.setASCIITransferType();
								} else {
									ftp.setBINARYTransferType();
								}
								// Umbenennen auf temp. Name
								ftp.rename(renameFileID, ftpParams.getRemoteFileName() + ftpParams.getTrialNr() + ".tmp");
							}
						}
						long startTime = System.currentTimeMillis();
						ftp.put(localFileName, ftpParams.getRemoteFileName() + ftpParams.getTrialNr() + ".tmp", ftpParams.isAppend());

						// Erst alles, was da ist, wegloeschen.
						ftp.setASCIITransferType();
						// Listing and deleting the old target sit in their own try, so a failure
						// here does not abort the file; the rename below then moves the upload
						// onto the target name.
						try {
							List<String> listings = ftp.listFiles(renameFileID);
							if ((listings != null) && (!listings.isEmpty())) {
								ftp.delete(renameFileID);
							}
						} catch (Exception e) { }

						if ("text".equalsIgnoreCase(ftpParams.getFilemode())) {
							ftp.setASCIITransferType();
						} else {
							ftp.setBINARYTransferType();
						}
						ftp.rename(ftpParams.getRemoteFileName() + ftpParams.getTrialNr() + ".tmp", renameFileID);
						long endTime = System.currentTimeMillis();
						statusMessages.add("transferConnectionTime:" + (endTime - startTime));
						whichFile = null;
						// A failed local delete marks the run as an error, but the loop goes on to
						// the next file.
						if (ftpParams.isDeleteFlag()) {
							try {
								File inputFile = new File(localFileName);
								inputFile.delete();
							} catch (Exception e) {
								status = STATUS_ERROR;
								LOGGER.debug(e.getMessage(), e);
								statusMessages.add("ioex:" + e.toString());
							}
						}
						whichFile = null;
					}

				} catch (FTPException ftpe) {
					status = STATUS_ERROR;
					statusMessages.add("ftpe:" + ftpe.toString());

					FTPUtils.println(debug, ftpe.toString());
					LOGGER.debug(ftpe.getMessage(), ftpe);
				} catch (IOException ioe) {
					status = STATUS_ERROR;
					statusMessages.add("ioex:" + ioe.toString());

					FTPUtils.println(debug, ioe.toString());
					LOGGER.debug(ioe.getMessage(), ioe);
				} catch (Exception e) {
					status = STATUS_ERROR;
					statusMessages.add("alle:" + e.toString());

					FTPUtils.println(debug, e.toString());
					LOGGER.debug(e.getMessage(), e);
				}

				// Reached whether the loop ended normally or through its catches, so the session
				// is quit in both cases.
				position = STATUS_AFTER_TRANSFER;
				this.totalEndTime = System.currentTimeMillis();
				try {
					ftp.quit();
				} catch (Exception ex) {
				}
				position = STATUS_AFTER_QUIT;
			} else {
				// No file matched: a warning with the action label and the filter is logged, and
				// no connection is opened.
				LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"),
						MDC.getActionLabel(), ftpParams.getFilter()));
				status = STATUS_NO_FILE;
			}
		} catch (FTPException ftpe) {
			this.totalEndTime = System.currentTimeMillis();
			status = STATUS_ERROR;
			statusMessages.add("ftpe:" + ftpe.toString());

			FTPUtils.println(debug, ftpe.toString());
			LOGGER.debug(ftpe.getMessage(), ftpe);
			try {
				ftp.quit();
			} catch (Exception ex) {
			}
		} catch (IOException ioe) {
			this.totalEndTime = System.currentTimeMillis();
			status = STATUS_ERROR;
			statusMessages.add("ioex:" + ioe.toString());

			FTPUtils.println(debug, ioe.toString());
			LOGGER.debug(ioe.getMessage(), ioe);
			try {
				ftp.quit();
			} catch (Exception ex) {
			}
		} catch (Exception e) {
			this.totalEndTime = System.currentTimeMillis();
			status = STATUS_ERROR;
			statusMessages.add("alle:" + e.toString());

			FTPUtils.println(debug, e.toString());
			LOGGER.debug(e.getMessage(), e);
			try {
				ftp.quit();
			} catch (Exception ex) {
			}
		}

		// Status is still 9 only if nothing above set it, and that turns it into 1; -1 and 2 are
		// kept. Position then becomes 1, marking the thread as finished.
		if ((status != STATUS_NO_FILE) && (status != STATUS_ERROR)) {
			status = STATUS_OK;
		}

		position = STATUS_OK;
		FTPUtils.println(debug, "end of FTP thread");
	}

	public int getStatus() {
		return status;
	}

	public int getPosition() {
		return position;
	}

	public String[] getStatusMsg() {
		return statusMessages.toArray(new String[0]);
	}

	public String getWhichFile() {
		return whichFile;
	}
}
