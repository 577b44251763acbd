/*
 * Deletes remote FTP directories on its own thread: it connects, logs in, sets the transfer mode
 * and base directory, then removes either the single directory named by the remote file name or
 * every directory matching the semicolon-separated filter patterns. A directory that still has
 * content is emptied recursively by deleteNested when the delete flag is set; otherwise run stops
 * with an error. run writes the status, position, timing and message fields, and the getters read
 * them.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************************************
 * FTP thread that does nothing else then delete a remote directory
 ****************************************************************************/
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPdeldirThread extends Thread 
{
	
	/**
	 * Position walks 9, 8, 7, 6, 3 and then 1 as run advances; status ends as 1 (OK), 2 (NO_FILE)
	 * or -1 (ERROR).
	 */
	private static final int STATUS_OK = 1;	
	private static final int STATUS_ERROR = -1;	
	private static final int STATUS_BEFORE_STARTING = 9;
	private static final int STATUS_AFTER_CONNECT = 8;		
	private static final int STATUS_AFTER_LOGIN = 7;		
	private static final int STATUS_AFTER_SETTINGS = 6;		
	private static final int STATUS_AFTER_QUIT = 3;		
	private static final int STATUS_NO_FILE = 2;		
	private static Logger logger = LoggerFactory.getLogger(FTPdeldirThread.class);
	private FTPClientCommons ftp = null;
	/**
	 * Stays at STATUS_BEFORE_STARTING during run unless a failure or a missing directory sets it;
	 * the final check turns an untouched value into STATUS_OK.
	 */
	private int   status = STATUS_BEFORE_STARTING;
	private int   position = STATUS_BEFORE_STARTING;      // where breaks the connection
	private List<String> statusMessages = null;      // status and error messages 
	private boolean debug = true;

	protected long totalStartTime = 0l;               // total start time of connection
	protected long totalEndTime   = 0l;               // total end time of connection
	private FTPparameters ftpParams;



	/**************************************************************************
	 * default constructor 
	 ***************************************************************************/
	public FTPdeldirThread(String threadName, FTPparameters ftpParams, boolean debug)
	{
		super(threadName);
		this.status = STATUS_BEFORE_STARTING;
		this.position = STATUS_BEFORE_STARTING;
		this.statusMessages = new ArrayList<String>();
		this.debug = debug;
		this.ftpParams = ftpParams;

		// name the Thread 
		this.setName("X4_Ftp_DelDir " + ftpParams.getHost() + ":" + ftpParams.getPort());
	}

	/*****************************************************************************
	 * run all FTP commands here and evaluate status 
	 ****************************************************************************/
	public void run() 
	{
		try
		{
			totalStartTime = System.currentTimeMillis();

			// create FTP client
			this.ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), this.debug);
			// After connect and after login the position is advanced, so a caller reading it while
			// run is in progress sees the last stage reached.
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
			this.ftp.chdir(this.ftpParams.getDir());			
			// The timeout is set only after the directory change, so it covers the listing and
			// delete commands that follow.
			ftp.setTimeout(this.ftpParams.getTimeout());
			this.position = STATUS_AFTER_SETTINGS;					

			String remoteFileName = ftpParams.getRemoteFileName();

			// A null or whitespace-only name selects the filter branch instead.
			if (remoteFileName != null && remoteFileName.trim().length() != 0)
			{
				// delete the single named directory
				List<String> files = ftp.listDir(remoteFileName + "*");
				// The trailing "*" makes this a prefix match: a name such as "logs" also lists
				// "logs2". When nothing is found, the status is set to NO_FILE before the throw,
				// so the FTPException handler keeps that status and adds no error message.
				if (files.isEmpty())
				{
					ftp.quit();
					status = STATUS_NO_FILE;
					throw new FTPException("No such directory found" + remoteFileName);
				}
				else
				{
					// Enters the directory only to test whether it has content, then returns to
					// the parent so that rmdir can use the relative name.
					this.ftp.chdir(remoteFileName);
					List<String> nestedFiles = ftp.listNames("*");
					this.ftp.chdir("..");
					if (nestedFiles != null && !nestedFiles.isEmpty())
					{
						if (ftpParams.isDeleteFlag())
						{
							this.deleteNested(remoteFileName);
						}
						else
						{
							throw new FTPException("The directory " + remoteFileName + " is not empty!");
						}
					}
					ftp.rmdir(remoteFileName);
					// Added after rmdir, so the message appears only when the removal succeeded.
					statusMessages.add("file: deleting directory " + remoteFileName + ". . .");
				}
			}
			else
			{
			    // delete all directories matching the filter
			    List<String> completeFileList = new ArrayList<>();
			    // For a filter "a;b", the directories matching "a*" and "b*" are collected into
			    // one list.
			    StringTokenizer stk = new StringTokenizer(ftpParams.getFilter(), ";");
			    while (stk.hasMoreTokens())
			    {
				    String  token = stk.nextToken();
				    // get list of directories
				    completeFileList.addAll(ftp.listDir(token + "*"));
			    }
			    
			    // if directory list is empty
			    if(completeFileList.isEmpty())
			    {
			        // no such directory on remote server 
				    status = STATUS_NO_FILE;
			    }
				else
				{
					// The first failing directory throws and aborts the loop; directories already
					// removed earlier in the loop stay deleted.
					for(int i = 0; i < completeFileList.size(); i++)
					{
						remoteFileName = completeFileList.get(i);
						this.ftp.chdir(remoteFileName);
						List<String> nestedFiles = ftp.listNames("*");
						this.ftp.chdir("..");
						if (nestedFiles != null && !nestedFiles.isEmpty())
						{
							if (ftpParams.isDeleteFlag())
							{
								this.deleteNested(remoteFileName);
							}
							else
							{
								throw new FTPException("The directory " + remoteFileName + " is not empty!");
							}
						}
						ftp.rmdir(remoteFileName);
						FTPUtils.println(this.debug, " deleting directory " + (remoteFileName == null ? " " : remoteFileName) + ". . .");
						statusMessages.add("file: deleting directory " + (remoteFileName == null ? " " : remoteFileName) + ". . .");
					}
				}
			}

			// logoff from the FTP server

			totalEndTime = System.currentTimeMillis();

			try
			{
				// A failure on quit is ignored, and the position reaches STATUS_AFTER_QUIT only on
				// this success path.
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
			// Keeps a NO_FILE status set before the throw instead of overwriting it with ERROR.
			if (this.status != STATUS_NO_FILE) 
			{
				this.status = STATUS_ERROR;
				statusMessages.add("ftpe:" + ftpe.toString());
				FTPUtils.println(this.debug, ftpe.toString());
			}
			logger.debug(ftpe.getMessage(), ftpe);
			try
			{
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
			if (this.status!= STATUS_NO_FILE)
			{
				this.status = STATUS_ERROR;
				statusMessages.add("ioex:" + ioe.toString());
				FTPUtils.println(this.debug, ioe.toString());
			}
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
			// Unlike the two handlers above, this one always marks ERROR, whatever the earlier
			// status.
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

		// Set on every path, so a position of STATUS_OK means run finished, not that it succeeded.
		this.position = STATUS_OK;
		FTPUtils.println(this.debug, "end of FTP thread");		
	}


	/*****************************************************************************
	 * Returns status of operation
	 ****************************************************************************/
	public int getStatus()
	{ 
		return this.status; 
	}

	/*****************************************************************************
	 * Returns the position the operation reached
	 ****************************************************************************/
	public int getPosition()
	{ 
		return this.position; 
	}

	/*****************************************************************************
	 * Returns the collected status messages 
	 ****************************************************************************/
	public String[] getStatusMsg()
	{ 
		return statusMessages.toArray(new String[statusMessages.size()]);
	}

	/*****************************************************************************
	 * Recursively deletes the content of the given directory
	 ****************************************************************************/
	private void deleteNested(String dirName) throws FTPException, IOException
	{
		// Clears subdirectories depth first: each one is emptied by recursion and then removed,
		// and only then are the files of this level deleted. A file that cannot be deleted is
		// logged and recorded but not rethrown, so removing its parent directory may fail later.
		// The final return to the parent keeps the caller's relative names valid; an exception
		// partway through leaves the session inside this directory.
		this.ftp.chdir(dirName);
		List<String> dirs = this.ftp.listDir("*");
		for (String string : dirs)
		{
			deleteNested(string);
			this.ftp.rmdir(string);
		}
		List<String> files = this.ftp.listFiles("*");
		for (String string : files)
		{
			try
			{
				this.ftp.delete(string);
			}
			catch (Exception e)
			{
				logger.error("Unable to delete: " + e.getMessage(), e);
				statusMessages.add("ftpe:" + e.toString());
			}
		}
		this.ftp.chdir("..");
	}
}
