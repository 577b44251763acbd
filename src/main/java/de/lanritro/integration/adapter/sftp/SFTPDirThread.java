/*
 * Background thread that logs in to an SFTP server, changes to a directory and lists it with a
 * filter, keeping file names and directory names in separate lists. A single status field tracks
 * both progress (8, 7, 6, 3) and the outcome. After a successful disconnect it becomes STATUS_OK,
 * or STATUS_NO_FILE when both lists are empty; any exception sets STATUS_ERROR.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPDirThread extends Thread {
	private static final int STATUS_AFTER_CONNECT=8;
	private static final int STATUS_AFTER_LOGIN=7;
	private static final int STATUS_AFTER_QUIT=3;
	private static final int STATUS_AFTER_SETTINGS=6;
	private static final int STATUS_BEFORE_STARTING=9;
	private static final int STATUS_NO_FILE=2;
	private static final int STATUS_ERROR=-1;
	private static final int STATUS_OK=1;

	private static final Logger LOGGER=LoggerFactory.getLogger(SFTPDirThread.class);

	private boolean DEBUG=true;
	private String dir=null;
	private String filter=null;
	private String host=null;
	private String login=null;
	private String password=null;
	private String userid=null;
	private String privatekey=null;
	private int port=22;
	private List<String> files=null;
	private List<String> dirs=null;
	private XSFTPClient sftp=null;
	private int status=STATUS_BEFORE_STARTING;
	private String statusMessage="";

	public SFTPDirThread(final String thread_name,final String p_host,final int p_port,
						 final String p_login,final String p_password,
						 final String p_userid,final String p_privatekey,final String p_dir,
						 final boolean p_DEBUG,final int p_trialNr,final String p_filter) {
		super(thread_name);
		status=STATUS_BEFORE_STARTING;
		statusMessage="";
		sftp=null;

		host=p_host;
		port=p_port;
		login=p_login;
		password=p_password;
		userid=p_userid;
		privatekey=p_privatekey;
		dir=p_dir;
		DEBUG=p_DEBUG;
		filter=p_filter;
		// Starting with empty lists means getFiles and getDirs return empty lists when the listing
		// fails or returns null.
		files=new ArrayList<String>();
		dirs=new ArrayList<String>();
		setName("X4_Sftp_Dir "+host+":"+port);
	}

	public List<String> getFiles() {
		return files;
	}

	public List<String> getDirs() {
		return dirs;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMsg() {
		return statusMessage;
	}

	@Override
	public void run() {
		List<List<String>> list;
		boolean result=false;
		try {
			sftp=new XSFTPClient(host,port,DEBUG);
			status=STATUS_AFTER_CONNECT;
			if(privatekey==null) {
				if(! sftp.login(login,password)) throw new Exception("Login failed!");
			}
			else if(! sftp.login(login,password,userid,privatekey)) {
				throw new Exception("Login failed!");
			}
			status=STATUS_AFTER_LOGIN;
			// Unlike in SFTPDeleteThread, the directory change always runs here, and a false
			// result becomes an exception and STATUS_ERROR.
			result=sftp.chdir(dir);
			if(! result) throw new Exception("directory doesn't exist");
			status=STATUS_AFTER_SETTINGS;
			// Element 0 of the dir2 result becomes the file list and element 1 the directory list;
			// a null result keeps both lists empty.
			list=sftp.dir2(filter);
			if(list!=null) {
				files=list.get(0);
				dirs=list.get(1);
			}
			sftp.disconnect();
			status=STATUS_AFTER_QUIT;
		} catch(final Exception e) {
			LOGGER.debug("",e);
			try {
				// Status is set before disconnect, so a failing disconnect, or a null sftp after a
				// failed connect, still leaves STATUS_ERROR.
				status=STATUS_ERROR;
				sftp.disconnect();
			} catch(final Exception e1) {
			}
		}
		// Only a run that reached STATUS_AFTER_QUIT gets a final result; an error keeps
		// STATUS_ERROR.
		if(status==STATUS_AFTER_QUIT) {
			status=STATUS_OK;
			// Both lists count, so a directory holding only subdirectories still ends with
			// STATUS_OK.
			if(files.size()<1&&dirs.size()<1) status=STATUS_NO_FILE;
			LOGGER.debug("LIST successfully finished");
		}
	}

}
