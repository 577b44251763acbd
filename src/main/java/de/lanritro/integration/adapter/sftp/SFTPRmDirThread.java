package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a thread to remove a directory.
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPRmDirThread extends Thread {

    /**
     * thread ended successfully.
     */
    private static final int STATUS_OK = 1;

    private static final int STATUS_ERROR = -1;

    /**
     * For early initialization. The thread is not run so far.
     */
    private static final int STATUS_BEFORE_STARTING = 9;

    /**
     * for some additional status details reached the status after connect to
     * host.
     */
    private static final int STATUS_AFTER_CONNECT = 8;

    /**
     * for some initial status details reached the status after login to host.
     */
    private static final int STATUS_AFTER_LOGIN = 7;

    /**
     * at time of finished setup
     */
    private static final int STATUS_AFTER_SETTINGS = 6;

    /**
     * after quit.
     */
    private static final int STATUS_AFTER_QUIT = 3;

    /**
     * status if the file could not be found.
     */
    private static final int STATUS_NO_FILE = 2;
    /**
     * status if a non-recursive remove finds the directory not empty
     */
    private static final int STATUS_DIR_NOT_EMPTY = 10;

    private static final Logger LOGGER = LoggerFactory.getLogger(SFTPRmDirThread.class);

    /**
     * sftp client handle.
     */
    private XSFTPClient sftp = null;

    // status flags
    private int status = STATUS_BEFORE_STARTING;

    private int position = STATUS_BEFORE_STARTING;

    /**
     * status msgs.
     */
    private List<String> statusMessages = null;

    // class members, some of them are constructor parameter --------------
    private String host = null;

    // port, default is 22.
    private int port = 22;

    //the login and password for the ftp - login
    private String login = null;
    private String password = null;
    private String userid = null;
    private String privatekey = null;

    private String dir = null;

    // the name of the remote directory to remove.
    private String remoteFileName = null;

    private boolean DEBUG = true;
    
    private boolean recursive = false;

    /**
     * constructor with all parameters.
     *
     * @param thread_name the name of this thread.
     * @param host the host to connect to.
     * @param port the port to connect to.
     * @param login the login to use for the ftp session.
     * @param password the password for the login
     * @param userid the user id for the private key login
     * @param privatekey the private key for the login
     * @param dir the remote directory to change to first
     * @param remoteFileName the name of the directory on the remote host,
     * which should be removed.
     * @param timeout
     * @param mode
     * @param DEBUG switches debugging capabilities on/off
     * @param trialNr
     * @param recursive remove the directory with its content
     */
    public SFTPRmDirThread(final String thread_name,
            final String host, final int port,
            final String login, final String password, final String userid, final String privatekey,
            final String dir,
            final String remoteFileName,
            final int timeout, final String mode, final boolean DEBUG, final int trialNr,
            final boolean recursive) {
        super(thread_name);

        this.status    = STATUS_BEFORE_STARTING;
        this.position  = STATUS_BEFORE_STARTING;

        this.statusMessages = new ArrayList<String>();

        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
        this.userid = userid;
        this.privatekey = privatekey;

        this.dir = dir;
        this.remoteFileName = remoteFileName;
        this.DEBUG = DEBUG;
        this.recursive = recursive;

        // Replaces the name passed to super with one showing host and port.
        setName("X4_Sftp_RmDir " + host + ":" + port);
    }

    /**
     * main routine. remove the directory specified as parameter on the remote
     * host.
     */
    @Override
    public void run() {
        try {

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

            //reached position after login
            position = STATUS_AFTER_LOGIN;

            // Position reaches AFTER_SETTINGS right after login, before the directory change.
            position = STATUS_AFTER_SETTINGS;
            
            // A null or blank dir keeps the login directory.
            if (dir != null && dir.trim().length() > 0) {
                if (!sftp.chdir(dir)) throw new Exception("Directory not existed!");
            }     

            if (!recursive) {
                // Lists the target from inside it, then returns with ".." so rmdir resolves
                // remoteFileName from the original directory; this holds only when remoteFileName
                // is one level deep.
                sftp.chdir(remoteFileName);
                List<List<String>> listItems = sftp.dir2("*");
                sftp.chdir("..");
                // && binds tighter than ||: removal goes ahead when the listing is null, or when
                // its first list is empty and its second holds only "." and "..".
                if (listItems == null || listItems.get(0).isEmpty() && listItems.get(1).stream().allMatch(item -> item.equals(".") || item.equals(".."))) {
                    if (!sftp.rmdir(remoteFileName)) throw new Exception("Removing " + remoteFileName + " failed!");
                } else {
                    // Not an exception: the session still closes normally, and status 10 survives
                    // the final check.
                    status = STATUS_DIR_NOT_EMPTY;
                }
            } else {
                // Recursive mode removes the directory with its content, without the emptiness
                // check.
                if (!sftp.rmdirr(remoteFileName)) throw new Exception("Removing " + remoteFileName + " failed!");
            }

            //disconnect 
            sftp.disconnect();

            //if this case is reached the directory handling is done
            position = STATUS_AFTER_QUIT;

        } catch (final Exception ftpe) {
            status = STATUS_ERROR;
            statusMessages.add("alle:" + ftpe.toString());
            LOGGER.debug("", ftpe);
            try {
                // sftp is null if the client constructor threw; that exception is ignored along
                // with any disconnect failure.
                sftp.disconnect();
            } catch (final Exception e3) {
            }

        }

        // Status is still BEFORE_STARTING after a successful run and becomes OK here.
        if ((status != STATUS_NO_FILE) && (status != STATUS_ERROR) && (status != STATUS_DIR_NOT_EMPTY)) {
            status = STATUS_OK;
        }

        // Position always ends at 1, so a caller polling position knows run has finished and can
        // read status.
        position = STATUS_OK;
        LOGGER.debug("end of FTP thread");
    }

    /**
     * read the status of the thread.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    public int getPosition() {
        return position;
    }

    /**
     * read the msg of the status of the thread.
     *
     * @return the status msg
     */
    public String[] getStatusMsg() {
        // Returns a copy of the messages collected so far.
        return statusMessages.toArray(new String[statusMessages.size()]);
    }
}
