package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The receive thread starts a ftp - transfer of one file.
 *
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPReceiveThread extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(SFTPMultiSendThread.class);
    private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

    /**
     * after connect to the host
     */
    private static final int STATUS_AFTER_CONNECT = 8;
    /**
     * after login with password
     */
    private static final int STATUS_AFTER_LOGIN = 7;

    /**
     * after closing the connection
     */
    private static final int STATUS_AFTER_QUIT = 3;

    /**
     * after settings, before transferring the file
     */
    private static final int STATUS_AFTER_SETTINGS = 6;

    /**
     * after transferring the file
     */
    private static final int STATUS_AFTER_TRANSFER = 5;
    /**
     * Starting value; it is none of the final values 1, -1 or 2, so the servlet keeps waiting
     * until run reaches one of them.
     */
    private static final int STATUS_BEFORE_STARTING = 9;

    /**
     * final status after finished work
     */
    private static final int STATUS_ERROR = -1;

    /**
     * if no file to be received is found
     */
    private static final int STATUS_NO_FILE = 2;

    /**
     * a final status indicating ok
     */
    private static final int STATUS_OK = 1;

    // class members, some of them are constructor parameters ---------------
    private boolean DEBUG = true;

    private boolean delete = false;

    private String dir = null;
    private String filter = null;

    /**
     * host to connect to with ftp.
     */
    private String host = null;

    /**
     * Stays empty until a remote file is chosen; the servlet prints a "file:" line only when it is
     * non-empty.
     */
    private String infoMessage = "";

    /**
     * local filename - the name of the file, where the transferred data should
     * be written.
     */
    private String localFileName = null;

    private String login = null;

    private String password = null;
    private String userid = null;

    private String privatekey = null;

    // port, default is 22.
    private int port = 22;

    /**
     * the name of the file to be retrieved from the remote host.
     */
    private String remoteFileName = null;

    private XSFTPClient sftp = null;

    // status handling -------------------------------------------------------
    private volatile int status = STATUS_BEFORE_STARTING;

    /**
     * sometimes we want to provide some additional msg with our status
     * information.
     */
    private String statusMessage = "";

    /**
     * constructor, initialises the class fields.
     *
     * @param thread_name the name of this thread.
     * @param p_host the host to connect to.
     * @param p_port the port to connect to.
     * @param p_login the login to use for the ftp session.
     * @param p_password the password for the login
     * @param p_userid the user id for the private key login
     * @param p_privatekey the private key for the login
     * @param p_dir the remote directory
     * @param p_localFileName the local filename. a file from the remote host is
     * received and written to this local file.
     * @param p_remoteFileName the name of the file on the remote host, which
     * should be received and written to the local filesystem.
     * @param p_DEBUG switches debugging capabilities on/off
     * @param p_trialNr the number of trials, if transferring a file is not
     * possible.
     * @param p_delete delete the remote file after the transfer
     * @param p_filter the filter for selecting a remote file
     */
    public SFTPReceiveThread(final String thread_name,
            final String p_host, final int p_port,
            final String p_login, final String p_password,
            final String p_userid,
            final String p_privatekey,
            final String p_dir,
            final String p_localFileName, final String p_remoteFileName,
            final boolean p_DEBUG, final int p_trialNr,
            final boolean p_delete,
            final String p_filter) {
        super(thread_name);
        status = STATUS_BEFORE_STARTING;
        statusMessage = "";
        sftp = null;

        host = p_host;

        port = p_port;
        
        login = p_login;
        password = p_password;
        userid = p_userid;
        privatekey = p_privatekey;

        dir = p_dir;

        localFileName = p_localFileName;
        remoteFileName = p_remoteFileName;

        DEBUG = p_DEBUG;

        delete = p_delete;
        filter = p_filter;

        infoMessage = "";

        // Replaces the name passed to super, so the thread shows host and port.
        setName("X4_Sftp_Receive " + host + ":" + port);
    }

    /**
     * read the filename form the directory.
     */
    private String getFileName(final XSFTPClient p_ftp, final String p_filter) {
        // Returns the first listing entry other than "." or "..", untrimmed, in the order dir
        // returns them. Returns null for a null or dot-only listing, and when dir throws, after
        // printing the stack trace.
        try {
            final List<String> listings = p_ftp.dir(p_filter);

            String item = "";

            if (listings != null) {

                for (final Iterator<String> i = listings.iterator(); i.hasNext();) {
                    item = i.next();
                    if (!item.trim().equalsIgnoreCase(".") && !item.trim().equalsIgnoreCase("..")) {
                        return item;
                    }
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * read the info msg.
     *
     * @return the info msg
     */
    public String getInfoMsg() {
        return infoMessage;
    }

    /**
     * read the one-dimensional set of status flags.
     *
     * @return the status flag
     */
    public int getStatus() {
        return status;
    }

    /**
     * read the status msg.
     *
     * @return the status msg.
     */
    public String getStatusMsg() {
        return statusMessage;
    }

    /**
     * check for the existance of a file.
     *
     * @param p_ftp the ftp session
     * @param targetFileName the full filename of the file to check
     * @return true if the file exists otherwise false
     */
    private boolean checkFileName(final XSFTPClient p_ftp, final String targetFileName) throws Exception {
        return p_ftp.exist(targetFileName);
    }

    /**
     * main routine. receive one file from the remote host and write it to the
     * local file.
     */
    @Override
    public void run() {
        try {

            sftp = new XSFTPClient(host, port, DEBUG);

            // after connect
            status = STATUS_AFTER_CONNECT;
            // login
            if (privatekey == null) {
                // Without a private key only login and password are used; with one, userid and key
                // are passed too.
                if (!(sftp.login(login, password))) {
                    throw new Exception("Login failed!");
                }
            } else {
                if (!(sftp.login(login, password, userid, privatekey))) {
                    throw new Exception("Login failed!");
                }

            }
            // after login
            status = STATUS_AFTER_LOGIN;

            //chdir to wanted remote directory 
            if (dir != null) {
                if (!sftp.chdir(dir)) throw new Exception("Directory not existed!");
            }

            // get the remote filename for the given filter
            LOGGER.debug("XrouteFTP - Remote before: *" + remoteFileName + "*");
            // A null or empty remote name selects the first entry matching the filter, "*" by
            // default; a given name must exist instead.
            if (remoteFileName == null || remoteFileName.length() == 0) {
                remoteFileName = getFileName(sftp, filter == null ? "*" : filter);
                LOGGER.debug("XrouteFTP - Remote after: *" + remoteFileName + "*");
            } else {
                if (!checkFileName(sftp, remoteFileName)) {
                    sftp.disconnect();
                    // Set before throwing, so the catch block keeps NO_FILE and clears the
                    // message; the servlet then prints "2".
                    status = STATUS_NO_FILE;
                    throw new Exception("No such file found" + remoteFileName);
                }
            }

            // Only the filter branch can leave the name null here.
            if (remoteFileName == null) {
                sftp.disconnect();
                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), filter));
                status = STATUS_NO_FILE;
                throw new Exception("XrouteFTP - no file for this filter found!");
            }

            // now transfer the file - that means: receive the file ==================== 
            LOGGER.debug("XrouteFTP - Local : *" + localFileName + "*");
            // Set before the download, so the servlet can name the file even if its wait ends
            // mid-transfer.
            infoMessage = "downloading file " + ((remoteFileName == null) ? " " : remoteFileName) + ". . .";

            //status: before receiving
            status = STATUS_AFTER_SETTINGS;

            sftp.get(remoteFileName, localFileName);

            //status: file transferred
            status = STATUS_AFTER_TRANSFER;

            // Deleting happens only after get returned; if get throws, the remote file is kept.
            if (this.delete) {
                sftp.delete(remoteFileName);
            }

            //disconnect 
            sftp.disconnect();
            status = STATUS_AFTER_QUIT;

        } catch (final Exception ftpe) {
            // NO_FILE survives the catch; every other failure becomes ERROR with the exception
            // text. sftp is null if the client constructor threw, and the resulting exception is
            // swallowed by the inner catch.
            if (status == STATUS_NO_FILE) {
                statusMessage = "";
            } else {
                status = STATUS_ERROR;
                statusMessage = ftpe.toString();
            }
            LOGGER.debug(ftpe.toString());
            try {
                sftp.disconnect();
            } catch (final Exception e3) {
            }
        }

        // Only a run that got through disconnect reaches AFTER_QUIT; OK is written last, so the
        // servlet sees OK only after the session is closed.
        if (status == STATUS_AFTER_QUIT) {
            status = STATUS_OK;
            LOGGER.debug("successfully finished");
        }
    }
}
