package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the rename thread renames a file on the remote host by using sftp.
 * 
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPRenameThread extends Thread {

    // flags for getting the actual position of the working thread. 

    /**
     * after connected to host
     */
    private static final int STATUS_AFTER_CONNECT = 8;

    /**
     * after login
     */
    private static final int STATUS_AFTER_LOGIN = 7;

    /**
     * at quit time
     */
    private static final int STATUS_AFTER_QUIT = 3;

    /**
     * at time of finished setting directory ...
     */
    private static final int STATUS_AFTER_SETTINGS = 6;

    private static final int STATUS_BEFORE_STARTING = 9;

    /**
     * last status flag, an error occured
     */
    private static final int STATUS_ERROR = -1;

    /**
     * last status flag, no file to rename
     */
    private static final int STATUS_NO_FILE = 2;

    /**
     * last status flag, everything o.k.
     */
    private static final int STATUS_OK = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(SFTPRenameThread.class);

    private boolean DEBUG = true;

    private String dir = null;
    private String filter = null;

    /**
     * host to connect to with ftp.
     */
    private String host = null;

    //the login and password for the ftp - login
    private String login = null;
    private String password = null;
    private String userid = null;

    private String privatekey = null;

    // port, default is 22.
    private int port = 22;

    /**
     * Tracks progress separately from status; run always ends it at 1, whatever the outcome.
     */
    private volatile int position = STATUS_BEFORE_STARTING;

    /**
     * the new name of the file on the remote host.
     */
    private String remoteFileName = null;

    private XSFTPClient sftp = null;

    //status handling ====
    private volatile int status = STATUS_BEFORE_STARTING;

    /**
     * sometimes we want to provide some additional msg with our status
     * information.
     */
    private List<String> statusMessages = null;

    /**
     * constructor - pass all values via the parameter list and initialize the
     * variables.
     *
     * @param thread_name
     * @param p_host
     * @param p_port
     * @param p_login
     * @param p_password
     * @param p_userid
     * @param p_privatekey
     * @param p_dir
     * @param p_remoteFileName
     * @param p_DEBUG
     * @param p_trialNr
     * @param p_filter
     */
    public SFTPRenameThread(final String thread_name,
            final String p_host, final int p_port,
            final String p_login, final String p_password, final String p_userid, final String p_privatekey,
            final String p_dir,
            final String p_remoteFileName,
            final boolean p_DEBUG, final int p_trialNr,
            final String p_filter) {
        super(thread_name);
        status = STATUS_BEFORE_STARTING;
        position = STATUS_BEFORE_STARTING;
        // Synchronized because the servlet thread copies the messages while run may still add to
        // them.
        statusMessages = Collections.synchronizedList(new ArrayList<>());

        sftp = null;

        host = p_host;
        port = p_port;

        login = p_login;
        password = p_password;
        userid = p_userid;
        privatekey = p_privatekey;

        dir = p_dir;

        remoteFileName = p_remoteFileName;

        DEBUG = p_DEBUG;
        filter = p_filter;

        // Replaces the name passed to super with one showing host and port.
        setName("X4_Sftp_Rename " + host + ":" + port);
    }

    public int getPosition() {
        return position;
    }

    /**
     * read the status of the thread.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * read the msg of the status of the thread.
     *
     * @return the status msg
     */
    public String[] getStatusMsg() {
        // Returns a copy, so callers never see later additions.
        return statusMessages.toArray(new String[0]);
    }

    /**
     * check for the existance of a file.
     *
     * @param p_ftp the ftp session
     * @param targetFileName the full filename of the file to check
     * @return true if the file exists otherwise false
     */
    private boolean checkFileName(final XSFTPClient p_ftp, final String targetFileName) {

        // Null arguments and lookup exceptions both count as a missing file, which yields NO_FILE
        // rather than ERROR.
        if ((p_ftp != null) && (targetFileName != null)) {
            try {
                return p_ftp.exist(targetFileName);
            } catch (final Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * main routine. rename the file on the remote host.
     */
    @Override
    public void run() {
        try {

            // connect to the host
            sftp = new XSFTPClient(host, port, DEBUG);

            // after connect
            position = STATUS_AFTER_CONNECT;
            if (privatekey == null) {
                if (!(sftp.login(login, password))) {
                    throw new Exception("Login failed!");
                }
            } else {
                if (!(sftp.login(login, password, userid, privatekey))) {
                    throw new Exception("Login failed!");
                }

            }
            position = STATUS_AFTER_LOGIN;

            if (dir != null) {
                if (!sftp.chdir(dir)) throw new Exception("Directory not existed!");
            }

            // after settings for the target diretory
            position = STATUS_AFTER_SETTINGS;

            // filter holds the current name and remoteFileName the new one; if either is null or
            // empty nothing is renamed, yet the run still ends with status OK.
            if ((remoteFileName != null) && (remoteFileName.length() > 0) && (filter != null) && (filter.length() > 0)) {
                // if the remote file exists, then rename it. otherwise set the status
                // that no file was found
                if (!(checkFileName(sftp, filter))) {
                    // No exception here, so the session is still closed normally and position
                    // reaches AFTER_QUIT.
                    status = STATUS_NO_FILE;
                } else {
                    statusMessages.add("file: renaming file " + filter + " to " + remoteFileName);

                    // A false result from rename is turned into an exception, so status becomes
                    // ERROR.
                    if (!sftp.rename(filter, remoteFileName)) throw new Exception("Rename failed: " + filter);
                }
            }

            // disconnect -------------------------------------------------    
            sftp.disconnect();
            position = STATUS_AFTER_QUIT;

        } catch (final Exception ftpe) {
            status = STATUS_ERROR;

            statusMessages.add("alle:" + ftpe.toString());
            LOGGER.debug("", ftpe);
            try {
                // sftp is null if the client constructor threw; the resulting exception is ignored
                // like any disconnect failure.
                sftp.disconnect();
            } catch (final Exception e3) {
            }
        }

        // A successful run leaves status at BEFORE_STARTING, which becomes OK here; NO_FILE and
        // ERROR are kept.
        if ((status != STATUS_NO_FILE) && (status != STATUS_ERROR)) {
            status = STATUS_OK;
        }

        // Written after status: both fields are volatile, so once the servlet reads position 1 it
        // also sees the final status.
        position = STATUS_OK;
        LOGGER.debug("end of FTP thread");
    }
}
