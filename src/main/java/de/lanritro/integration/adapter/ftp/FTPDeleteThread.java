/*
 * Deletes files on an FTP server in a background thread and records its progress for another
 * thread that may stop waiting early. run connects, logs in, sets active or passive mode and
 * changes to the configured directory, advancing position after each stage. It then deletes either
 * the one named remote file, if a listing shows it exists, or the files matched by the
 * semicolon-separated filter, up to max of them. status, position and statusMessages are written
 * by run and read through the getters from the caller's thread, which is why they are volatile or
 * synchronized.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright(value = "Copyright by LanriTro GmbH. All rights reserved.")
public class FTPDeleteThread extends Thread {
    /**
     * position counts down as stages complete: 9 before starting, 8 connected, 7 logged in, 6 mode
     * and directory set, 3 quit, 1 run finished. status ends as 1, 2 or -1.
     */
    private static final int STATUS_OK = 1;
    private static final int STATUS_ERROR = -1;
    private static final int STATUS_BEFORE_STARTING = 9;
    private static final int STATUS_AFTER_CONNECT = 8;
    private static final int STATUS_AFTER_LOGIN = 7;
    private static final int STATUS_AFTER_SETTINGS = 6;
    private static final int STATUS_AFTER_QUIT = 3;
    private static final int STATUS_NO_FILE = 2;

    private static Logger logger = LoggerFactory.getLogger(FTPDeleteThread.class);
    private FTPClientCommons ftp = null;
    /**
     * Both are volatile because a caller reads them after a join that may have timed out while run
     * is still writing them.
     */
    private volatile int status = STATUS_BEFORE_STARTING;
    private volatile int position = STATUS_BEFORE_STARTING;
    /**
     * The synchronized list makes each add from run and the toArray copy in getStatusMsg lock the
     * list, so the two threads never interleave on it.
     */
    private List<String> statusMessages = null;
    private boolean debug = true;

    /**
     * Both are System.currentTimeMillis values; totalEndTime stays 0 until run reaches an end or
     * error path.
     */
    protected long totalStartTime = 0;
    protected long totalEndTime = 0;
    private FTPparameters ftpParams;

    /**
     * Only stores its inputs; no network work happens until start runs run on the new thread.
     */
    public FTPDeleteThread(String threadName, FTPparameters ftpParams, boolean debug) {
        super(threadName);
        this.status = STATUS_BEFORE_STARTING;
        this.position = STATUS_BEFORE_STARTING;
        this.statusMessages = Collections.synchronizedList(new ArrayList<>());
        this.ftpParams = ftpParams;
        this.debug = debug;
    }

    @Override
    public void run() {
        try {
            totalStartTime = System.currentTimeMillis();
            // Creating the client counts as the connect stage. If it throws, ftp stays null, the
            // quit in the matching catch throws too, and that catch's empty block absorbs it.
            ftp = new FTPClientCommons(this.ftpParams.getHost(), this.ftpParams.getPort(), this.debug);
            position = STATUS_AFTER_CONNECT;
            ftp.login(this.ftpParams.getLogin(), this.ftpParams.getPassword());
            position = STATUS_AFTER_LOGIN;
            // Any mode other than "ACTIVE", case ignored, selects passive mode; a null mode throws
            // and ends in the catch for Exception with status -1.
            if (this.ftpParams.getMode().equalsIgnoreCase("ACTIVE")) {
                ftp.setACTIVEConnectMode();
            } else {
                ftp.setPASSIVEConnectMode();
            }
            ftp.chdir(this.ftpParams.getDir());
            position = STATUS_AFTER_SETTINGS;

            // A non-empty remote name takes precedence, and filter and max are then ignored. That
            // is why a caller may set the filter to null when it names one file.
            String remoteFileName = this.ftpParams.getRemoteFileName();
            if (remoteFileName != null && remoteFileName.length() > 0) {
                //delete only this specified file
                if (checkFileName(ftp, remoteFileName)) {
                    statusMessages.add("file: deleting file " + remoteFileName + ". . .");
                    //set timeout before deleting file
                    ftp.setTimeout(this.ftpParams.getTimeout());
                    // Unlike deletes in the loop below, a failure here is not caught locally, so
                    // it ends run through the outer catches with status -1.
                    ftp.delete(remoteFileName);
                } else {
                    status = STATUS_NO_FILE;
                }
            } else {
                //get list of names
                List<String> completeFileList = new ArrayList<>();
                //method listFiles(choose filter)
                StringTokenizer stk = new StringTokenizer(this.ftpParams.getFilter(), ";");
                while (stk.hasMoreTokens()) {
                    String token = stk.nextToken();
                    for (String name : ftp.listFiles(token)) {
                        if (!completeFileList.contains(name)) completeFileList.add(name);
                    }
                }
                //no of iterations
                int counter = 0;
                //if there is no files - do nothing
                if (completeFileList.isEmpty()) {
                    status = STATUS_NO_FILE;
                }
                //if there are some files inside
                else {
                    //iterate through the file list
                    for (int i = 0; i < completeFileList.size(); i++) {
                        remoteFileName = completeFileList.get(i);
                        //first delete only set max files
                        //for max = 0 -> delete all files
                        if ((counter < this.ftpParams.getMax()) || (ftpParams.getMax() == 0)) {
                            counter++;
                            FTPUtils.println(this.debug, " deleting file " + (remoteFileName == null ? " " : remoteFileName) + ". . .");
                            statusMessages.add("file: deleting file " + (remoteFileName == null ? " " : remoteFileName) + ". . .");
                            // A failure marks status -1 and records a message, but the loop goes
                            // on with the next file.
                            try {
                                //set timeout before deleting file
                                ftp.setTimeout(this.ftpParams.getTimeout());
                                ftp.delete(remoteFileName);
                            } catch (FTPException ftpe) {
                                status = STATUS_ERROR;
                                statusMessages.add("ftpe:" + ftpe.toString());
                                FTPUtils.println(debug, ftpe.toString());
                            } catch (IOException ioe) {
                                status = STATUS_ERROR;
                                statusMessages.add("ioex:" + ioe.toString());
                                FTPUtils.println(debug, ioe.toString());
                            } catch (Exception e) {
                                status = STATUS_ERROR;
                                statusMessages.add("alle:" + e.toString());
                                FTPUtils.println(debug, e.toString());
                            }
                        }
                    }
                }
            }
            //end of transmission
            totalEndTime = System.currentTimeMillis();

            try {
                // A failed quit is ignored, because every delete has already been attempted by
                // this point.
                ftp.quit();
            } catch (Exception e) {
                //do nothing
            }
            position = STATUS_AFTER_QUIT;
        } catch (FTPException ftpe) {
            totalEndTime = System.currentTimeMillis();
            status = STATUS_ERROR;
            statusMessages.add("ftpe:" + ftpe.toString());
            FTPUtils.println(debug, ftpe.toString());
            logger.debug(ftpe.getMessage(), ftpe);
            try {
                ftp.quit();
            } catch (Exception e) {
                //do nothing
            }
        } catch (IOException ioe) {
            totalEndTime = System.currentTimeMillis();
            status = STATUS_ERROR;
            statusMessages.add("ioex:" + ioe.toString());
            FTPUtils.println(debug, ioe.toString());
            logger.debug(ioe.getMessage(), ioe);
            try {
                ftp.quit();
            } catch (Exception e) {
                //do nothing
            }
        } catch (Exception e) {
            totalEndTime = System.currentTimeMillis();
            status = STATUS_ERROR;
            statusMessages.add("alle:" + e.toString());
            FTPUtils.println(debug, e.toString());
            logger.debug(e.getMessage(), e);
            try {
                ftp.quit();
            } catch (Exception ignored) {
            }
        }
        //set status as OK
        if (status != STATUS_NO_FILE && status != STATUS_ERROR) {
            status = STATUS_OK;
        }
        //set position as OK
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
     * Returns a snapshot copy, which is empty if nothing was recorded. Messages added later do not
     * appear in an array already returned.
     */
    public String[] getStatusMsg() {
        return statusMessages.toArray(new String[0]);
    }

    /**
     * Check if the file already exists
     * 
     * @param ftpClient - instance of FTPClientCommons
     * @param targetFileName
     * @return - true if the target file exists
     * @throws FTPException
     */
    private boolean checkFileName(FTPClientCommons ftpClient, String targetFileName) throws FTPException {
        // A null client or name answers false without contacting the server, which the caller
        // treats as no file.
        if (ftpClient == null || targetFileName == null) {
            return false;
        }
        // Setting ASCII transfer type is a side effect that lasts on the connection beyond this
        // check. A non-empty listing for the exact name counts as existing.
        try {
            //change settings -> ASCII transfer type
            ftpClient.setASCIITransferType();

            //check whether the file already exists
            List<String> listings = ftpClient.listFiles(targetFileName);
            //if file exists -> return true, else return false
            return (listings != null && !listings.isEmpty());
        } catch (Exception e) {
            // Every failure, including an FTPException, is rewrapped with only its message, so the
            // cause is dropped; a null message becomes "".
            throw new FTPException(e.getMessage() == null ? "" : e.getMessage());
        }
    }
}
