/*
 * Background thread that deletes, through XSFTPClient, either one named file or the entries of a
 * filtered directory listing. It records a position that steps through connect, login and settings
 * to quit, and finally reaches STATUS_OK when run returns. It also keeps a final status and a list
 * of messages. SFTPDelete polls getPosition from its request thread, then reads status and
 * messages once position is STATUS_OK or its wait ends.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPDeleteThread extends Thread {
	private static final int STATUS_AFTER_CONNECT=8;
	private static final int STATUS_AFTER_LOGIN=7;
	private static final int STATUS_AFTER_QUIT=3;
	private static final int STATUS_AFTER_SETTINGS=6;
	private static final int STATUS_BEFORE_STARTING=9;
	private static final int STATUS_ERROR=-1;
	private static final int STATUS_NO_FILE=2;
	private static final int STATUS_OK=1;

	private static final Logger LOGGER=LoggerFactory.getLogger(SFTPDeleteThread.class);

	private boolean DEBUG=true;
	private String dir=null;
	private String filter=null;
	private String host=null;
	private String login=null;
	private String password=null;
	private String userid=null;
	private String privatekey=null;
	private int max=0;
	private int port=22;
	/**
	 * Progress is kept apart from status: status stays 9 until run ends, unless a missing file or
	 * an error sets it earlier.
	 */
	private int position=STATUS_BEFORE_STARTING;
	private String remoteFileName=null;
	private XSFTPClient sftp=null;
	private int status=STATUS_BEFORE_STARTING;
	private List<String> statusMessages=null;

	public SFTPDeleteThread(final String thread_name,final String p_host,final int p_port,
							final String p_login,final String p_password,
							final String p_userid,final String p_privatekey,final String p_dir,
							final String p_remoteFileName,
							final boolean p_DEBUG,final int p_trialNr,final String p_filter,final int p_max) {
		super(thread_name);
		status=STATUS_BEFORE_STARTING;
		position=STATUS_BEFORE_STARTING;
		statusMessages=new ArrayList<>();
		sftp=null;

		host=p_host;
		port=p_port;
		login=p_login;
		password=p_password;
		userid=p_userid;
		privatekey=p_privatekey;
		dir=p_dir;
		remoteFileName=p_remoteFileName;
		DEBUG=p_DEBUG;
		filter=p_filter;
		max=p_max;
		setName("X4_Sftp_Delete "+host+":"+port);
	}

	public int getPosition() {
		return position;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Returns a new array, so messages added later by the running thread do not appear in it.
	 */
	public String[] getStatusMsg() {
		return statusMessages.toArray(new String[statusMessages.size()]);
	}

	/**
	 * Any failure, including an exception from exist, counts as the file not existing. The caller
	 * then reports STATUS_NO_FILE rather than an error.
	 */
	private boolean checkFileName(final XSFTPClient p_ftp, final String targetFileName) {
		if(p_ftp==null||targetFileName==null) return false;
		try {
			return p_ftp.exist(targetFileName);
		} catch(final Exception e) {
			return false;
		}
	}

	@Override
	public void run() {
		try {
			sftp=new XSFTPClient(host,port,DEBUG);
			position=STATUS_AFTER_CONNECT;
			// Without a private key, a password login is used; with one, the four-argument login
			// also gets userid and the key. A false result from either becomes an exception, which
			// ends in the catch with STATUS_ERROR.
			if(privatekey==null) {
				if(! sftp.login(login,password)) throw new Exception("Login failed!");
			}
			else if(! sftp.login(login,password,userid,privatekey)) {
				throw new Exception("Login failed!");
			}
			position=STATUS_AFTER_LOGIN;
			if(dir!=null) { // cd to other directory
				if (!sftp.chdir(dir)) throw new Exception("Directory not existed!");
			}
			position=STATUS_AFTER_SETTINGS;
			// A non-empty remoteFile selects single-file mode, where filter and max are ignored. A
			// null or empty name switches to deleting the listing's entries.
			if(this.remoteFileName!=null&&this.remoteFileName.length()>0) { // file to delete
				if(! checkFileName(sftp,this.remoteFileName)) {
					status=STATUS_NO_FILE;
				}
				else {
					statusMessages.add("file: deleting file "+(this.remoteFileName==null?" ":this.remoteFileName)+". . .");
					sftp.delete(this.remoteFileName);
				}
			}
			else { // delete file(s)
				List<String> fileList;
				fileList=sftp.dir(filter);
				int counter=0;
				// Clears the field; the loop variable below has the same name and shadows it.
				this.remoteFileName=null;
				if(fileList!=null&&fileList.size()!=0) {
					for(final String remoteFileName:fileList) {
						// The . and .. entries are skipped and do not count toward max.
						if(remoteFileName.trim().equalsIgnoreCase(".")
								||remoteFileName.trim().equalsIgnoreCase("..")) continue;
						// max 0 means no limit. Otherwise only the first max entries are tried:
						// with max 2 and entries a, b, c, only a and b are deleted. The counter
						// rises before the delete, so a failed delete still uses up one slot. A
						// failure sets STATUS_ERROR, and the loop goes on with the remaining
						// entries.
						if(counter<max||max==0) {
							counter=counter+1;
							LOGGER.debug(" deleting file "+remoteFileName+". . .");
							statusMessages.add("file: deleting file "+remoteFileName+". . .");
							try {
								sftp.delete(remoteFileName);
							} catch(final Exception e) {
								status=STATUS_ERROR;
								statusMessages.add("alle:"+e.toString());
							}
						}
					} // for
				}
				else {
					// An empty or null listing is reported as STATUS_NO_FILE, not as an error.
					status=STATUS_NO_FILE;
				}
			}
			sftp.disconnect();
			position=STATUS_AFTER_QUIT;
		} catch(final Exception e) {
			status=STATUS_ERROR;
			statusMessages.add("alle:"+e.toString());
			LOGGER.debug("",e);
			// If the XSFTPClient constructor threw, sftp is still null here; the resulting
			// exception is swallowed by the empty catch.
			try {
				sftp.disconnect();
			} catch(final Exception e1) {
			}
		}
		// Any status other than NO_FILE or ERROR, in practice still 9, becomes OK. One failed
		// delete in the loop therefore leaves STATUS_ERROR even if other files were deleted.
		if(status!=STATUS_NO_FILE&&status!=STATUS_ERROR) status=STATUS_OK;

		// Set last, after status is final, because the servlet treats position 1 as completion and
		// reads status right after it.
		position=STATUS_OK; //Thread has completed work and can be joined
		LOGGER.debug("end of FTP thread");
	}

}
