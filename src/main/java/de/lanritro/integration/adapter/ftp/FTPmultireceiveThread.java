/*
 * Downloads every remote file matching a semicolon-separated filter from an FTP server on a
 * background thread. run logs in and applies mode, directory and timeout, then gathers the
 * matching names. For each name it checks that the local path stays inside the target directory,
 * fetches the file into a .tmp file, renames that into place and optionally deletes the remote
 * copy. Progress, per-file transfer times, errors and total time are collected in one FTPResponse
 * that the caller reads through getResponse.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;
import de.lanritro.integration.adapter.ftp.common.FTPFile;
import de.lanritro.integration.adapter.ftp.common.FTPResponse;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPmultireceiveThread extends Thread {
	private FTPClientCommons ftp = null;
	private String localFileName = null;
	private String localDir      = null;
	private boolean debug        = true;
	private FTPResponse response = new FTPResponse();
	private FTPparameters ftpParams;

	public FTPmultireceiveThread(String threadName, FTPparameters ftpParams, String localFileName, boolean debug, String localDir) {
		super(threadName);
		response.setStatus(XrouteFTP.STATUS_BEFORE_STARTING);
		this.ftpParams     = ftpParams;
		this.localFileName = localFileName;
		this.debug         = debug;
		this.localDir      = localDir;

		this.setName("X4_Ftp_ReceiveMulti " + ftpParams.getHost() + ":" + ftpParams.getPort());
	}

	public void run() {
		long totalStartTime = System.currentTimeMillis();
		try {
			ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), debug);
			response.setStatus(XrouteFTP.STATUS_AFTER_CONNECT);
			ftp.login(ftpParams.getLogin(), ftpParams.getPassword());
			response.setStatus(XrouteFTP.STATUS_AFTER_LOGIN);

			if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
				ftp.setACTIVEConnectMode();
			else
				ftp.setPASSIVEConnectMode();

			ftp.chdir(ftpParams.getDir());
			ftp.setTimeout(ftpParams.getTimeout());
			ftp.setASCIITransferType();
			response.setStatus(XrouteFTP.STATUS_AFTER_SETTINGS);

			FTPUtils.println(debug, "New Block Transfer implementation ...");
			Set<String> completeFileList = new LinkedHashSet<String>();
			// The filter is split on ";" and each pattern listed separately; a file matching
			// two patterns is kept once.
			StringTokenizer stk = new StringTokenizer(ftpParams.getFilter(), ";");
			while (stk.hasMoreTokens())
			{
				String aToken = stk.nextToken();
				completeFileList.addAll(ftp.listFiles(aToken));
			}

			// A max of 0 means no limit. Once counter reaches a nonzero max the remaining names
			// are skipped, yet each is still path-checked first, so with max 2 and five names, two
			// are downloaded and all five are validated.
			int counter         = 0;
			localFileName     = null;
			String remoteFileName = null;
			if (completeFileList.isEmpty()) {
				response.setStatus(XrouteFTP.STATUS_NO_FILE);
			} else {
				for (String fileName : completeFileList) {
					// The local path is a plain concatenation, so localDir needs its own trailing
					// separator to put files inside it: "in/" plus "a.txt" gives "in/a.txt", while
					// "in" gives "ina.txt" beside it.
					localFileName  = localDir + fileName;
					remoteFileName = fileName;
					// A name that resolves outside the directory ends the whole run with
					// STATUS_ERROR, and files downloaded before it stay in place.
					if (!isInsideLocalDir(String.valueOf(localDir), localFileName)) {
						throw new FTPException(" Invalid remote file name: " + fileName);
					}
					if ((counter >= ftpParams.getMax()) && (ftpParams.getMax() != 0)) continue;
					counter++;

					FTPUtils.println(debug, " downloading file " + (remoteFileName == null ? " " : remoteFileName) + ". . .");
					ftp.setTimeout(ftpParams.getTimeout());
					if ("text".equalsIgnoreCase(ftpParams.getFilemode())) {
						ftp.setASCIITransferType();
					} else {
						ftp.setBINARYTransferType();
					}
					long startTime = System.currentTimeMillis();
					FTPFile file = ftp.get(localFileName + ".tmp", remoteFileName);
					long endTime = System.currentTimeMillis();
					file.setTransferTime(endTime - startTime);
					response.files.add(file);

					// Jetzt erst das File umbenennen, da es erst vorher korrekt ist
					File tempf = new File(localFileName + ".tmp");
					// If the rename fails, any file at the target is deleted and the rename is
					// tried once more; a second failure aborts the run.
					if (!tempf.renameTo(new File(localFileName))) {
						File tempf2 = new File(localFileName);
						tempf2.delete();
						if (!tempf.renameTo(new File(localFileName))) {
							throw new FTPException(" Cannot rename to: " + localFileName);
						}
					}

					//Polling Delete
					if (ftpParams.isDeleteFlag()) {
						// The remote copy is deleted only after the local file has its final name.
						ftp.delete(remoteFileName);
					}
				}

				response.setStatus(XrouteFTP.STATUS_AFTER_TRANSFER);
				response.setStatus(XrouteFTP.STATUS_OK);
			}
		} catch (FTPException ftpe) {
			response.setStatus(XrouteFTP.STATUS_ERROR);
			response.exceptionList.add(ftpe.toString());
		} catch (IOException ioe) {
			response.setStatus(XrouteFTP.STATUS_ERROR);
			response.exceptionList.add(ioe.toString());
		} catch (Exception e) {
			response.setStatus(XrouteFTP.STATUS_ERROR);
			response.exceptionList.add(e.toString());
		} finally {
			// Runs on success and failure alike, so the total time is always recorded; quit on a
			// null client after a failed connect throws and is ignored.
			long totalEndTime = System.currentTimeMillis();
			response.setTotalTime(totalEndTime - totalStartTime);
			try {
				ftp.quit();
			} catch (Exception ex) {
			}
		}
		FTPUtils.println(debug, "end of FTP thread");
	}

	public FTPResponse getResponse() {
		return response;
	}

	/**
	 * Checks that localPath, once canonicalized, lies under the directory that concatenation
	 * actually writes into. That is dir itself when it ends with a separator, its parent
	 * otherwise, and the working directory when dir is empty. Path.startsWith compares whole name
	 * elements, so with base /data/in a target /data/in2/x does not match, and ".." segments are
	 * resolved before the comparison.
	 */
	static boolean isInsideLocalDir(String dir, String localPath) throws IOException {
		File base = new File(dir.isEmpty() ? "." : dir).getAbsoluteFile();
		if (!dir.isEmpty() && !dir.endsWith("/") && !dir.endsWith(File.separator) && base.getParentFile() != null) {
			base = base.getParentFile();
		}
		File target = new File(localPath).getCanonicalFile();
		return target.toPath().startsWith(base.getCanonicalFile().toPath());
	}
}
