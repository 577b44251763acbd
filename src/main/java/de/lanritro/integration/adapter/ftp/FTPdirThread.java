package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************
 * FTP thread that does nothing else then list a remote directory
 *******************************************************************************/
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPdirThread extends Thread 
{
	private static Logger logger = LoggerFactory.getLogger(FTPdirThread.class);

	private FTPClientCommons ftp = null;
	/**
	 * Unlike the other threads, this single field holds both the progress stage and the final
	 * result, using the XrouteFTP constants.
	 */
	private int status = XrouteFTP.STATUS_BEFORE_STARTING;
	private String statusMessage = "";
	private List<String> resultDirectories = null;
	private List<String> resultFiles = null;
	private String dir = null;

	// default value - write debug info to protocol
	private boolean debug = true;

	private FTPparameters ftpParams;

	protected long totalStartTime = 0l;               // total start time of connection
	protected long totalEndTime   = 0l;               // total end time of connection


	/***************************************************************************
	 * default constructor 
	 ***************************************************************************/
	public FTPdirThread(String threadName, FTPparameters ftpParams, boolean debug)
	{
		super(threadName);

		this.status = XrouteFTP.STATUS_BEFORE_STARTING;
		this.statusMessage = "";
	    this.ftpParams = ftpParams;
	    this.dir = ftpParams.getDir();
	    
		// A null or blank directory defaults to the root "/".
		if ((dir == null) || (dir.trim().length() == 0))
		{
			dir = "/";
		}

		this.debug = debug;
		this.resultFiles = new ArrayList<String>();
		this.resultDirectories = new ArrayList<String>();

		// name the Thread 
		this.setName("X4_Ftp_Dir " + ftpParams.getHost() + ":" + ftpParams.getPort());
	}

	/****************************************************************************
	 * run all FTP commands here and evaluate status 
	 ***************************************************************************/
	public void run() 
	{
		try
		{
			/*
			 * Create FTP client
			 */
			logger.debug("Creating client");
			totalStartTime = System.currentTimeMillis();
			ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), this.debug);
			this.status = XrouteFTP.STATUS_AFTER_CONNECT;

			/*
			 * Login to the ftp server
			 */
			logger.debug("Trying to login");
			ftp.login(ftpParams.getLogin(), ftpParams.getPassword());
			this.status = XrouteFTP.STATUS_AFTER_LOGIN;
			logger.debug("Connected.");

			/*
			 * Set the connection mode (ACTIVE or PASSIVE)
			 */
			logger.debug("Setting connection mode");
			if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
			{
				ftp.setACTIVEConnectMode();
			}
			else
			{
				ftp.setPASSIVEConnectMode();
			}

			/*
			 * Set the directory on the ftp server.
			 */
			logger.debug("Setting directory");
			ftp.chdir(dir);			
			ftp.setTimeout(ftpParams.getTimeout());
			this.status = XrouteFTP.STATUS_AFTER_SETTINGS;

			/*
			 * List all the files and directories in the defined location using the defined filters.
			 */
			logger.debug("Listing...");
			// Each ';'-separated token is passed to both listFiles and listDir. A null filter
			// makes StringTokenizer throw NullPointerException, which ends as STATUS_ERROR.
			StringTokenizer stk = new StringTokenizer(ftpParams.getFilter(), ";");
			while (stk.hasMoreTokens())
			{
				String token = stk.nextToken();

				logger.debug("Listing files, filter: " + token);
				// Results accumulate across tokens and duplicates are kept.
				resultFiles.addAll(ftp.listFiles(token));

				logger.debug("Listing directories, filter: " + token);
				resultDirectories.addAll(ftp.listDir(token));	
			}

			logger.debug("End listing, Quit");
			/*
			 * Quit the ftp session 
			 */
			totalEndTime = System.currentTimeMillis();

			try { ftp.quit(); } catch (Exception ign)
			{
				logger.debug("Got an Exception while trying to quit.", ign);
			}

			// STATUS_AFTER_QUIT is reached only when every step succeeded; the check after the
			// catch blocks relies on this.
			this.status = XrouteFTP.STATUS_AFTER_QUIT;
		}
		catch(FTPException ftpe) 
		{
			/*
			 * If there has been an ftp exception then log this exception
			 * and depending on the reply code set the status;
			 * for other codes than 550 fill in the text in the variable statusMessage.
			 */
			logger.debug("Got an FTP-Exception while trying to list.", ftpe);
			totalEndTime = System.currentTimeMillis();
			// Reply 550 (FILE_UNAVAILABLE) is treated as "nothing found" and leaves statusMessage
			// empty; every other reply code is an error.
			if (ftpe.getReplyCode() == FTPReply.FILE_UNAVAILABLE)
			{
				this.status = XrouteFTP.STATUS_NO_FILE;
			}
			else 
			{
				this.status = XrouteFTP.STATUS_ERROR;
				this.statusMessage = ftpe.toString();
			}
			// ftp is still null if creating the client threw; the resulting NullPointerException
			// is swallowed.
			try { ftp.quit(); logger.debug("Quit");} catch (Exception ign)
			{
				logger.debug("Got an Exception while trying to quit.", ign);
			}
		}
		catch (Exception e)
		{
			/*
			 * In case of problems with the ftp connection,
			 * set the status to -1 ( which marks an error)
			 * and write the error message into the statusMessage variable.
			 */
			logger.debug("Got an Exception while trying to list.", e);

			totalEndTime = System.currentTimeMillis();
			this.status = XrouteFTP.STATUS_ERROR;
			this.statusMessage = e.toString();
			FTPUtils.println(this.debug, e.toString());
			logger.debug(e.getMessage(), e);
			try { ftp.quit();} catch (Exception ign)
			{
				logger.debug("Got an Exception while trying to quit.", ign);
			}
		}
		// Only the success path becomes STATUS_OK. An empty combined result becomes
		// STATUS_NO_FILE, so NO_FILE comes either from a 550 reply or from an empty listing.
		if(this.status == XrouteFTP.STATUS_AFTER_QUIT)
		{
			// If the FTP connection went just fine, set status to 1
			// and check, wether there are any files or folders on the location
			// which we just listed.
			this.status = XrouteFTP.STATUS_OK; 
			if(this.resultDirectories.isEmpty() && this.resultFiles.isEmpty()) 
			{
				this.status = XrouteFTP.STATUS_NO_FILE;
			}
			FTPUtils.println(this.debug, "LIST successfully finished");
		}
	}

	/*****************************************************************************
	 * Returns status of operation
	 ****************************************************************************/
	public int getStatus()
	{ 
		return this.status; 
	}

	/*****************************************************************************
	 * This method returns the message that was produced, waiting to be logged.
	 ****************************************************************************/
	public String getStatusMsg()
	{ 
		return this.statusMessage; 
	}

	/*****************************************************************************
	 * This method returns all directories, that were found in any of the defined
	 * location(s).
	 * 
	 * @return The list of directories.
	 ****************************************************************************/
	public List<String> getResultDirectories()
	{
		// This returns the internal list itself, so a caller reading before run() ends sees
		// partial results.
		return this.resultDirectories;
	}

	/*****************************************************************************
	 * This method returns all files, that were found in any of the defined
	 * location(s).
	 * 
	 * @return The list of files
	 ****************************************************************************/
	public List<String> getResultFiles()
	{
		// This returns the internal list itself, so a caller reading before run() ends sees
		// partial results.
		return this.resultFiles;
	}
}
