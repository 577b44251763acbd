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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/********************************************************************************************************************
* FTP thread that does nothing else then rename a file on the remote server
*******************************************************************************************************************/
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPRenameThread extends Thread
{

	/**
	 * STATUS_OK and STATUS_ERROR are final results. The higher values are progress stages held in
	 * position, counting down from 9 as each step succeeds.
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
	 * Both fields are volatile because the servlet thread reads them after a timed join, possibly
	 * while run() is still going.
	 */
	private volatile int status = STATUS_BEFORE_STARTING;
	private volatile int position = STATUS_BEFORE_STARTING;      // where breaks the connection
	private List<String> statusMessages = null;      // status and error messages 
	private boolean debug = true;
	
	protected long totalStartTime = 0l;               // total start time of connection
	protected long totalEndTime   = 0l;               // total end time of connection
	private FTPparameters ftpParams;

	public FTPRenameThread(String threadName, FTPparameters ftpParams, boolean debug)
	{
		super(threadName);
		this.status = STATUS_BEFORE_STARTING;
		this.position = STATUS_BEFORE_STARTING;
		// The list is synchronized because getStatusMsg() may copy it from another thread while
		// run() is still adding messages.
		this.statusMessages = Collections.synchronizedList(new ArrayList<String>());
		this.ftpParams = ftpParams;
		this.debug = debug;

		// name the Thread 
		this.setName("X4_Ftp_Rename " + ftpParams.getHost() + ":" + ftpParams.getPort());
	}

	/********************************************************************************************************************
	* run all FTP commands here and evaluate status 
	*******************************************************************************************************************/
	public void run() 
	{
		try
		{
			totalStartTime = System.currentTimeMillis();
			
			// create FTP client 
			this.ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), this.debug);
			// position only moves on after a step has succeeded. After a failure, 9 means the
			// client was never created, 8 means login failed and 7 means the mode or directory
			// change failed.
			this.position = STATUS_AFTER_CONNECT;
						
			// log in to the FTP server 
			ftp.login(ftpParams.getLogin(), ftpParams.getPassword());
			this.position = STATUS_AFTER_LOGIN;

			// set ACTIVE or PASSIVE connect mode
			if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
			{
				ftp.setACTIVEConnectMode();
			}
			else
			{
				ftp.setPASSIVEConnectMode();
			}

			// change current directory
			ftp.chdir(this.ftpParams.getDir());			
			this.position = STATUS_AFTER_SETTINGS;
		
			String remoteFileName = ftpParams.getRemoteFileName();
			String filter = ftpParams.getFilter();

			// The filter names the existing source file and remoteFileName the new name. If either
			// is null or empty nothing is renamed and the run still ends with STATUS_OK.
			if ((remoteFileName != null) && (remoteFileName.length() > 0) &&
				(filter != null) && (filter.length() > 0))
			{
				// if source file does NOT exist on remote server set status STATUS_NO_FILE 
				if(!this.checkFileName(ftp, filter))
				{
					status = STATUS_NO_FILE;
				}
				else
				{
					statusMessages.add("file: renaming file " + filter + " to " + remoteFileName);
					// The timeout is applied after the existence check, just before the rename.
					ftp.setTimeout(ftpParams.getTimeout());
					ftp.rename(filter, remoteFileName);
				}
			}

			// logoff from the FTP server
			totalEndTime = System.currentTimeMillis();
			
			// A failing quit is ignored so that a completed rename is not reported as an error.
			try
			{
				ftp.quit();
			}
			catch (Exception ignore)
			{
				;
			}
			this.position = STATUS_AFTER_QUIT;
		} 
		catch(FTPException ftpe) 
		{
			totalEndTime = System.currentTimeMillis();
			this.status = STATUS_ERROR;
			statusMessages.add("ftpe:" + ftpe.toString());
			FTPUtils.println(this.debug, ftpe.toString());
			logger.debug(ftpe.getMessage(), ftpe);
			
			try
			{
				// ftp is still null if creating the client threw; the resulting
				// NullPointerException is swallowed here.
				ftp.quit();
			}
			catch (Exception ignore)
			{
				;
			}
		}
		catch(IOException ioe)
		{
			totalEndTime = System.currentTimeMillis();
			this.status = STATUS_ERROR;
			statusMessages.add("ioex:" + ioe.toString());
			FTPUtils.println(this.debug, ioe.toString());
			logger.debug(ioe.getMessage(), ioe);						
			
			try
			{
				ftp.quit();
			}
			catch (Exception ignore)
			{
				;
			}
		}
		catch (Exception e)
		{
			totalEndTime = System.currentTimeMillis();
			this.status = STATUS_ERROR;
			statusMessages.add("alle:" + e.toString());
			FTPUtils.println(this.debug, e.toString());
			logger.debug(e.getMessage(), e);
			try
			{
				ftp.quit();
			}
			catch (Exception ignore)
			{
				;
			}
		}

		// if not STATUS_NO_FILE or STATUS_ERROR, so it is OK; set status to STATUS_OK
		if ((this.status != STATUS_NO_FILE) && (this.status != STATUS_ERROR))
		{
			this.status = STATUS_OK; 
		}

		// position ends as STATUS_OK on every path, including errors, so it only signals that
		// run() has finished.
		this.position = STATUS_OK;
		FTPUtils.println(this.debug, "end of FTP thread");		
	}

	/**********************************************************************************************************************
	* Returns status of operation
	**********************************************************************************************************************/
	public int getStatus()
	{ 
		return this.status; 
	}

	/**********************************************************************************************************************
	* Returns the position the operation reached
	**********************************************************************************************************************/
	public int getPosition()
	{ 
		return this.position; 
	}

	/**********************************************************************************************************************
	* Returns the collected status messages 
	**********************************************************************************************************************/
	public String[] getStatusMsg()
	{ 
		return statusMessages.toArray(new String[0]); 
	}
	
	/**********************************************************************************************************************
	* Checks whether the given file exists on the remote server
	*
	* @param ftpClient the connected FTP client
	* @param targetFileName name of the file to look for
	* @return true if at least one matching file was listed
	**********************************************************************************************************************/
	private boolean checkFileName(FTPClientCommons ftpClient, String targetFileName) throws FTPException
	{
		// A null client or name counts as "file missing", not as an error.
		if((ftpClient == null) || (targetFileName == null))
		{
			return false;
		}
		
		try
		{
			ftpClient.setASCIITransferType();
			
			List listings = ftpClient.listFiles(targetFileName);
			
			if((listings != null) && (!listings.isEmpty()))
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			// Any failure is rewrapped as FTPException so run() records it with the "ftpe:"
			// prefix; a null message becomes an empty string.
			throw new FTPException(ex.getMessage() == null ? "" : ex.getMessage());
		}
		
		return false;
	}
}
