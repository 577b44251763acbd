package de.lanritro.integration.adapter;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.sftp.commands.Command;
import de.lanritro.integration.adapter.sftp.commands.CommandRepository;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deprecated. Use the FTP adapter instead
 */


@RequiresLicense(violationReaction=Reaction.Log)
@Copyright("Copyright by Example Corp. All rights reserved.")
public class XrouteSFTP implements XrouteInterface, Serializable  {

	private static final long serialVersionUID = -8205035235951199380L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(XrouteSFTP.class);
	
private static final ResourceBundle BUNDLE=ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
	
    /**
	 * indicates success
	 */

	public static final int STATUS_OK = 1;
	/**
	 * indicates some error
	 */

	public static final int STATUS_ERROR = -1;
	/**
	 * constant that indicates check before start
	 */

	public static final int STATUS_BEFORE_STARTING = 9;
	/**
	 * constant that indicate control after connect called
	 */

	public static final int STATUS_AFTER_CONNECT = 8;
	/**
	 * constant that indicate control after login called
	 */

	public static final int STATUS_AFTER_LOGIN = 7;
	/**
	 * constant that indicate control settings
	 */

	public static final int STATUS_AFTER_SETTINGS = 6;
	/**
	 * constant that indicate control after file transfer
	 */

	public static final int STATUS_AFTER_TRANSFER = 5;
	/**
	 * constant that indicate control after file rename
	 */

	public static final int STATUS_AFTER_RENAME = 4;
	/**
	 * constant that indicate control after logout 
	 */
	public static final int STATUS_AFTER_QUIT = 3;
	
	/**
	 * constant that indicate the source file is non-existent 
     */
	public static final int STATUS_NO_FILE = 2;

	/**
	 * constant indicates that there are objects in a directory
     * 
     */
	public static final int STATUS_DIR_NOT_EMPTY = 10;
	
	private static final String DEPRECATED_MESSAGE = "\"SFTP Transfer\" adapter is deprecated and will be removed in a future version. Use FTP adapter instead.";
	private static AtomicBoolean showDeprecatedMessage = new AtomicBoolean(true); 

	/**
	 * status of the last called adapter routine
	 */
	private int status=STATUS_OK;  
	
	   /**
     * executes the necessary action
     * @param params request parameters 
     * @return X4document answer document
     */
	
	
	
	public X4Document execute( Map<String, Object> params )
	{
		
		// Logs the deprecation warning on the first call only; later calls in the same JVM skip
		// it.
		manageDeprecatedMessageDisplay();
		
		Object actionValue=params.get("action");
		// toString accepts an action value of any type, and only a missing or null value counts as
		// absent.
		String action=actionValue!=null ? actionValue.toString() : null;
		
		if(action!=null)
		{
			// A null command means the action name is unknown to the SFTP repository and is
			// handled as an unsupported operation below.
			Command cmd = CommandRepository.getInstance().getCommand(action);
			if(cmd!=null)
			{
				
				X4Document doc=cmd.execute(params);
			// The command's status is stored on the instance so that getStatus reports the outcome
			// of the most recent execute call.
			status = cmd.getStatus(); //get the return status from the command
			// Only STATUS_ERROR replaces the command's document with a generic error text; other
			// codes, including STATUS_DIR_NOT_EMPTY, pass the command's document through.
			if (status == STATUS_ERROR)
			{
				return X4DocumentFactory.createX4Document("General SFTP Error (see log for details).","UTF-8",null);
			}
				
				return doc;
			}
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_unsupported_operation"),MDC.getActionLabel(),action));
			status=STATUS_ERROR;
			return X4DocumentFactory.createX4Document("Unsupported operation.","UTF-8",null);
			
		}
		// Reached only when "action" is absent or null; the answer document here reads "General
		// error.".
		LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),MDC.getActionLabel(),"action"));
		status=STATUS_ERROR;
		return X4DocumentFactory.createX4Document("General error.","UTF-8",null);
		
		
		
		
	}
	
    /**
     * returns the status of the latest step
     * @return  status of the latest called step 
     */
	
	public int getStatus()
	{
		
		return status;
	}


    /**
     * the function called on the adapter start
     * @return  boolean true
     */ 	
	
	public boolean Activate()
	{
		return true;  
	}
	
	/**
     * the function called on the adapter stop
     * @return  boolean true
     */	
	
	public boolean Passivate()
	{ 
		return true;
	}
	
	
	/**
     * substitutes a substring in a string
     * @return String string with substitutions
     */	
	public static synchronized String replaceWith(String what, String old, String neu)
	 { // ersetzt statt replace
	  String part1, part2;
	  int from = 0;

	  while (!old.isEmpty() && what.indexOf(old, from) != -1) {
	   part1 = what.substring(0, what.indexOf(old, from));
	   part2 = what.substring(what.indexOf(old, from) + old.length());

	   from = part1.length() + neu.length();
	   what = part1 + neu + part2;
	  }
	  return what;
	 }

    /**
     * creates a temporary ID
     * @return String   temporary ID
     */	


	 public static synchronized String getTmpID() //TempDateinamen vergabe (ixroute<millis>_<zufallszahl0-1000>)
	 {
	  // Produces "ixroute<millis>_<n>", where n ranges from 0 to 1000 inclusive because of the
	  // rounding. Two calls in the same millisecond can still produce the same ID.
	  return "ixroute" + System.currentTimeMillis() + "_" + Long.toString(Math.round(Math.random() * 1000));
	 }

    /**
     * writes a file from the X4 document on the temporary directory
     * @param localFileName name of file to create
     * @param doc X4 document to be written	
     * @return boolean "true" if everything went ok, throws exceptions otherwise
     */

	 public static synchronized boolean createTMP(String localFileName, X4Document doc) throws java.io.FileNotFoundException, java.io.IOException 
	 {
	     boolean ok = false;
	     File outputFile = new File(localFileName);
	     ByteArrayInputStream in = null;
	     FileOutputStream out = null;
	     
	     try
	     {
		     // A 64 KiB buffer, so large documents are written in chunks.
		     byte[] buffer = new byte[65536];
		     in = new ByteArrayInputStream(doc.getAsByteArray());
		     out = new FileOutputStream(outputFile);
		     int c;
		     
		     // read returns -1 once the document's bytes are exhausted; an empty document creates
		     // an empty file.
		     while ((c =in.read(buffer, 0, buffer.length)) != -1) {	    	 
		       out.write(buffer, 0,c);
		     }
		     ok = true;
	     }
	     catch(java.io.FileNotFoundException fnfe)
	     {
	    	 ok = false;
	    	 throw fnfe;
	     }
	     catch(java.io.IOException ioe)
	     {
	    	 ok = false;
	    	 throw ioe;
	     }
	     finally
	     {
		     // Errors from close are swallowed so that they cannot replace an exception already
		     // thrown from the try block.
		     if(in != null)
		     {
		    	 try
		    	 {
		    		 in.close();
		    	 }
		    	 catch(Exception e)
		    	 {}
		     }
		     
		     if(out != null)
		     {
		    	 try
		    	 {
		    		 out.close();
		    	 }
		    	 catch(Exception e)
		    	 {}
		     }
	     }

	     // This only ever returns true; every failure leaves by an exception instead.
	     return ok;
	 }

	 /**
	   * deletes temporary file
	   * 
	   * @param localFileName
	   * 		name of the file to delete	
	   * @return void
	   */	
	 
	 public static synchronized void deleteTMP(String localFileName)
	 {
		 File file;
		 String localFile;
		 // Accepts several names separated by ";". Empty tokens are skipped, and the result of
		 // each delete is not checked.
		 StringTokenizer local_file_names = new StringTokenizer(localFileName,";");
		 
		 while(local_file_names.hasMoreTokens()) {
			 localFile = local_file_names.nextToken();
			 file = new File(localFile);
			 file.delete();
		 }
	 }

	 
	 /**
	   * the function called on the adapter initialization
	   * 
	   */	 
	public void init()
	{}
        
        
        /**
        * returns the name of the path for the temporary files
        * 	 
        * @return string
        * 		name of the temporary directory
        */
	   	
	public static synchronized String getTmpDir()
	{
		// Returns null when "x4.temporaryDir" is not configured, so callers must handle null.
		String tempDir = X4ConfigFactory.get().getValue("x4.temporaryDir");
		if(tempDir==null)
		{
		   return null;
		}
		
		// Adds a separator only if one is missing, so "/tmp" becomes "/tmp/FTP/". This is the same
		// "FTP" subdirectory that XrouteFTP uses.
		if (!tempDir.endsWith(System.getProperty("file.separator"))) 
		{
			tempDir += System.getProperty("file.separator");
		}
		tempDir = tempDir.concat("FTP" + System.getProperty("file.separator"));
		File file = new File(tempDir);
		if (!file.exists()) 
		{
			file.mkdirs();
		}
		else if (!file.isDirectory()) 
		{
			// Fails when the path exists but is a regular file, since temporary files cannot be
			// created inside it.
			throw new RuntimeException("Invalid temporary directory: " + tempDir);
		}
		
		return tempDir;
	}
	
	private static void manageDeprecatedMessageDisplay() 
	{
		// compareAndSet guarantees that exactly one thread logs the warning, even when calls run
		// concurrently.
		if(showDeprecatedMessage.compareAndSet(true, false))
		{
			LOGGER.warn(DEPRECATED_MESSAGE);
		}
	}
        
        
        	
}
