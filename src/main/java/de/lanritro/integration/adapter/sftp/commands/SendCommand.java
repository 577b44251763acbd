/*
 * Runs an SFTP upload as a command by building an HTTP GET URL to a web container servlet and
 * parsing its plain-text reply. execute turns the raw parameter map into SFTPparameters, and send
 * then takes one of two paths. For any input type other than "modules", it checks that a local
 * directory holds a regular file matching the glob filter and asks the "sftpmultisend" endpoint to
 * upload from it. For "modules", it writes the input document or documents to temporary files and
 * hands their names to doSendFromWrf, which calls "sftpsend". Both paths retry up to the trial
 * count and record the outcome in the status field read by getStatus.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteSFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.SimpleGlobber;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SendCommand implements Command {

	private static final Logger LOGGER = LoggerFactory.getLogger(SendCommand.class);

	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	/**
	 * Outcome of the last send, written by every path in this class and read through getStatus; it
	 * starts as STATUS_OK.
	 */
	private int status = XrouteSFTP.STATUS_OK;

	/**
	 * Constant false, passed to the servlet as "debug=false" in both request URLs.
	 */
	private final boolean DEBUG = false;
	
	
	public SendCommand() {
	}

	/**
	 * Parses the map into SFTPparameters before any transfer. A MissingParameterException whose
	 * whole message is "webPort" (String.matches compares the full string) logs a warning, any
	 * other one logs an error. In both cases, and for any other exception, status becomes
	 * STATUS_ERROR and the exception text is returned wrapped in a UTF-8 X4Document in place of a
	 * send result.
	 */
	@Override
	public X4Document execute(Map parameters) {
		SFTPparameters sftpParams = null;
		try {
			sftpParams = new SFTPparameters(parameters);
		} catch (MissingParameterException mpe) {
			if (mpe.getMessage().matches("webPort")) {
				LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"),mpe);
			} else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), mpe.getMessage()));
			}
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(mpe.toString(),"UTF-8",null);
		} catch (Exception e) {
			LOGGER.error(BUNDLE.getString("general_param_init_error"), e);
			status = XrouteSFTP.STATUS_ERROR;
			return X4DocumentFactory.createX4Document(e.toString(),"UTF-8",null);
		}

		return send(sftpParams);
	}

	/**
	 * Result document: the directory path never assigns doc, so it always returns null. The
	 * modules path returns the input document, even after most errors. Success or failure is
	 * therefore reported through status, not through the return value.
	 */
	private X4Document send(SFTPparameters params) {
		X4Document doc = null;
		String input_type = params.getInput_type();
		String tempDir = XrouteSFTP.getTmpDir();
		// The temporary directory is required before either path runs, even though only the
		// modules path writes files into it.
		if(tempDir==null){
			LOGGER.error(MessageFormat.format(BUNDLE.getString("general_missing_parameter"), "send", "x4.temporaryDir"));
			status = XrouteSFTP.STATUS_ERROR;
			return doc;
		}
		if(!(input_type.equals("modules"))){
			String localDir; 
			try {
				// A null localDir stays null so the check below catches it. UTF-8 is a charset
				// every Java platform must support, so the one-argument fallback is not expected
				// to run.
				localDir = params.getLocalDir() == null ? null : URLDecoder.decode(params.getLocalDir(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				localDir = URLDecoder.decode(params.getLocalDir());
			}
			if (localDir == null) {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), MDC.getActionLabel(), "lokalDir"));
				status = XrouteSFTP.STATUS_ERROR;
				return doc;
			}
			String filter;
			try {
				filter = URLDecoder.decode(params.getFilter(), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				  filter = URLDecoder.decode(params.getFilter());
			}
			File file = new File (localDir);
			// listFiles returns null when the path is not a directory or cannot be read; the match
			// loop below is then skipped and the method returns early.
			File[] fileList =  file.listFiles();
			boolean at_least_one=false;
			
			if(fileList == null){
				params.setMax(0);
			}
			// Local pre-check only: it uses the decoded filter and counts regular files, ignoring
			// subdirectories. The request URL still carries the raw, undecoded localDir and
			// filter, so the servlet does its own matching.
			SimpleGlobber glob = new SimpleGlobber();
			glob.setMatchSpec(filter);
			if(fileList != null){	
				for(File element : fileList){
					if (element.isFile()) {
						String fileName = element.getName();
						if(glob.isMatched(fileName)){
							at_least_one = true;
						}
					}
				}
			}
			// No matching file is not treated as an error: it logs a warning, sets status to 0
			// rather than STATUS_ERROR and returns without contacting the servlet.
			if(!at_least_one){ 
				LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(),filter));
				status =0;
				return doc;
			}
			try {
				boolean done = false;
				int startNr = 0;
				String localFileName = "";
				HttpURLConnection connection;
				String str_url="";
				// Retry loop. status is reset at the start of each attempt, so only the last
				// attempt's errors survive. A successful attempt pushes startNr past the limit.
				// For example, with trialNr 3 and success on the first try, startNr goes 0 to 3,
				// then 4 after the increment, and the loop ends with done true.
				while (startNr < params.getTrialNr()) {
					status = XrouteSFTP.STATUS_OK;
					if(startNr > 0){
						LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_transfer"),String.valueOf(startNr+1)));
					}
					// Values are concatenated without URL encoding; the localFileName and
					// renameFileID arguments are sent empty. trialNr tells the servlet which
					// attempt this is, counting from 0.
					str_url = params.getWebContainerURL() + 
					"/"+ Keywords.INSTANCENAME +
									"/SFTP" + 
									"/sftpmultisend" + 
									"?host=" + params.getHost() + 
									"&port=" + params.getPort() + 
									"&login=" + params.getLogin() + 
									"&password=" + params.getPassword() +
									(params.getUserID()==null?"":"&userid="+params.getUserID()) +
									(params.getPrivateKey()==null?"":"&privatekey="+params.getPrivateKey()) +
									"&dir=" + params.getDir() +
									"&timeout=" + params.getTimeout() +
									"&localFileName=" + "" +
									"&remoteFileName=" + params.getRemoteFileName() +
									"&renameFileID=" +
									"&debug=" + DEBUG +
									"&trialNr=" + startNr +
									"&time_delay=" + params.getTime_delay() +
									"&localDir="+params.getLocalDir() +
									"&filter="+params.getFilter()+ 
									"&max="+ params.getMax() +
									"&delete="+ params.getDelete();
					// Only spaces are escaped; every other reserved character passes into the URL
					// unchanged.
					str_url = XrouteSFTP.replaceWith(str_url, " " , "%20");
					LOGGER.debug("starting upload ...");

					connection = HttpURLConnectionFactory.createConnection(str_url);
					
					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					String inputLine = "";
					// Each reply line starts with a five-character tag such as "posi:" or "stat:",
					// which substring(5) strips off.
					while ((inputLine = in.readLine()) != null) {
						
						LOGGER.debug(inputLine);
							if (inputLine.startsWith("file:")){
								LOGGER.debug(inputLine.substring(5));
							} else if (inputLine.startsWith("posi:")){
								String strPosition = inputLine.substring(5);
								// Each check is a substring test on the decimal form of a status
								// constant, so the first constant whose digits occur in the line
								// wins. A line matched by a timeout phase is logged and skipped
								// and never reaches the STATUS_OK check.
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_BEFORE_STARTING)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));
									continue;
								} 
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_CONNECT)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC.getActionLabel()));
									continue;
								}
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_LOGIN)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC.getActionLabel()));
									continue;
								}
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_SETTINGS)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), MDC.getActionLabel()));
									continue;
								}
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_TRANSFER)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), MDC.getActionLabel()));
									continue;
								}
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_RENAME)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));
									continue;
								}
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_QUIT)) != -1){
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC.getActionLabel()));
									continue;
								}
								if(strPosition.indexOf(String.valueOf(XrouteSFTP.STATUS_OK)) != -1){
									// Only a "posi:" line containing STATUS_OK's digits marks
									// success. Reading still continues to the end of the stream,
									// so later error lines can still set status.
									startNr += params.getTrialNr();
									done = true;
								}
								
							} else if (inputLine.startsWith("stat:")){
								String strStatus = inputLine.substring(5);
								// An error status is recorded but reading goes on. If done is also
								// set, the check after the loop still returns null with
								// STATUS_ERROR.
								if(strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_ERROR)) != -1){
									status = XrouteSFTP.STATUS_ERROR;
									continue;
								} else if(strStatus.indexOf(String.valueOf(XrouteSFTP.STATUS_NO_FILE)) != -1){
									in.close();
									connection.disconnect();
									LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(),filter));
									status = 0;
									return null;
								} 
							} else if(inputLine.startsWith("ftpe:")){
								LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"),inputLine.substring(5)));
								status=XrouteSFTP.STATUS_ERROR;
								continue; 
							} else if(inputLine.startsWith("ioex:")){
								LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"),inputLine.substring(5)));
								status=XrouteSFTP.STATUS_ERROR;
								continue;
							} else if(inputLine.startsWith("alle:")){
								LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"),inputLine.substring(5)));
								status=XrouteSFTP.STATUS_ERROR;
								continue;
							}	else {
								LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"),"Unexpected: " + inputLine));
								status=XrouteSFTP.STATUS_ERROR;
								continue;
							}
					}
					in.close();
					connection.disconnect();
					startNr++;
				}
				// Reached when no attempt reported success, including when trialNr is zero or
				// negative and the loop never ran.
				if(!done){
					status =XrouteSFTP.STATUS_ERROR;
					return null;
				}
				// Success was reported, but some line of the last attempt also set an error.
				if(status == XrouteSFTP.STATUS_ERROR){
					return null;
				}
			} catch (X4ConfigurationException ce){
				LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"),	params.getWebContainerURL()));
				LOGGER.error(ce.getMessage(), ce);
				status =XrouteSFTP.STATUS_ERROR;
				return null;
			} catch (java.io.IOException ioexception) {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", ioexception.getMessage()),ioexception);
				status=XrouteSFTP.STATUS_ERROR;
				return null;
			} catch (Exception e) {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", e.getMessage()),e);
				status=XrouteSFTP.STATUS_ERROR;
				return null;
			}
		} else {
			String localFileName = "";
			if(params.getInput() != null){
				// A single document is written to a temporary file whose path is tempDir and tmpID
				// concatenated, with no separator added.
				if(params.getInput() instanceof X4Document) {
					
					doc = (X4Document)params.getInput(); 
					
					
					try {
						String tmpID = XrouteSFTP.getTmpID();
	
						localFileName=tempDir+tmpID;
						boolean created = XrouteSFTP.createTMP(localFileName,doc);
	
						if((created) && (new File(localFileName).exists())){ 
				
							String renameFileID = params.getRemoteFileName();
							// With no remote name configured, the servlet gets "ixcon" followed by
							// the current Date.getTime() millisecond digits.
							if((renameFileID == null) || (renameFileID.isEmpty())){
								Date dt = new Date();
								renameFileID="ixcon"+dt.getTime();
							}
							int sendStatus = doSendFromWrf(localFileName,renameFileID,params);
							// The temporary file is deleted whichever status comes back, but not
							// when doSendFromWrf throws.
							XrouteSFTP.deleteTMP(localFileName);
							// status was already set to STATUS_ERROR inside doSendFromWrf.
							if(sendStatus == XrouteSFTP.STATUS_ERROR){
								return doc;
							} 
						} else {
							LOGGER.error(MessageFormat.format(BUNDLE.getString("general_missing_parameter"), "send", "file"));
							status = XrouteSFTP.STATUS_ERROR;
							return doc;
						}
							
					} catch (X4ConfigurationException ce){
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"),	params.getWebContainerURL()));
						LOGGER.error(ce.getMessage(), ce);
						status =XrouteSFTP.STATUS_ERROR;
						return doc;
					} catch (java.io.IOException ioexception) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", ioexception.getMessage()),ioexception);
						status=XrouteSFTP.STATUS_ERROR;
						return doc;
					} catch (Exception e) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", e.getMessage()),e);
						status=XrouteSFTP.STATUS_ERROR;
						return doc;
					}
				} else if(params.getInput() instanceof List) {
					try{
						List listFiles = (List) params.getInput();
						Iterator filesIterator = listFiles.iterator();
						String renameFileID = params.getRemoteFileName();
						if((renameFileID == null) || (renameFileID.isEmpty())){
								Date dt = new Date();
								renameFileID="ixcon"+dt.getTime();
						}
						
						String next_file = null;
	
						
						while(filesIterator.hasNext()){
							doc = (X4Document) filesIterator.next();
							try{
								String tmpID = XrouteSFTP.getTmpID();
	
								next_file=tempDir+tmpID;
								boolean created = XrouteSFTP.createTMP(next_file,doc);
	
								if((created) && (new File(next_file).exists())){ 
									
									if(next_file.length() > 0) {
										next_file += ";";
									} 
									localFileName += next_file;
										
								} else {
									LOGGER.error(MessageFormat.format(BUNDLE.getString("general_missing_parameter"), "send", "x4.temporaryDir"));
									// A failed element sets STATUS_ERROR but the loop continues,
									// and the remaining files are still sent. doSendFromWrf never
									// resets status to OK, so this error remains after a
									// successful upload.
									status = XrouteSFTP.STATUS_ERROR;
								}
								
							} catch (Exception e) {
								LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", e.getMessage()),e);
								status = XrouteSFTP.STATUS_ERROR;
							}
						}
						int sendStatus = doSendFromWrf(localFileName,renameFileID,params);
						XrouteSFTP.deleteTMP(localFileName);
						if(sendStatus == XrouteSFTP.STATUS_ERROR){
							return doc;
						}
					} catch (X4ConfigurationException ce){
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"),	params.getWebContainerURL()));
						LOGGER.error(ce.getMessage(), ce);
						status =XrouteSFTP.STATUS_ERROR;
						return null;
					} catch (java.io.IOException ioexception) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", ioexception.getMessage()),ioexception);
						status=XrouteSFTP.STATUS_ERROR;
						return doc;
					} catch (Exception e) {
						LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "send", e.getMessage()),e);
						status=XrouteSFTP.STATUS_ERROR;
						return doc;
					}
				}
			}  else {
				LOGGER.error(MessageFormat.format(BUNDLE.getString("general_missing_parameter"), "send","input"));
				status = XrouteSFTP.STATUS_ERROR;
			}
		}
		LOGGER.debug("file upload complete.");
		LOGGER.debug("iXroute send successfull.");
		return doc;
	}
	/**
	 * Uploads the named temporary files through "sftpsend" and returns STATUS_OK or STATUS_ERROR.
	 * All reply lines are joined with no separator and compared with "OK", ignoring case. A non-OK
	 * reply on an earlier attempt only triggers a retry. On the final attempt it always ends in
	 * STATUS_ERROR, logging a "log:" message, a non-numeric reply or the timeout phase the numeric
	 * code names. If trialNr is zero or less, no request is made and STATUS_OK is returned.
	 */
	private int doSendFromWrf(String localFileName, String renameFileID, SFTPparameters sftpParams) throws Exception{
			LOGGER.debug("sending to file:" + renameFileID + "...");

			int startNr = 0;
			while (startNr < sftpParams.getTrialNr()) {
				if(startNr > 0){
					LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_transfer"),String.valueOf(startNr+1)));
				}
				String str_url = sftpParams.getWebContainerURL() + 
					"/"+ Keywords.INSTANCENAME +
												"/SFTP" + 
												"/sftpsend" + 
												"?host=" + sftpParams.getHost() + 
												"&port=" + sftpParams.getPort() + 
												"&login=" + sftpParams.getLogin() + 
												"&password=" + sftpParams.getPassword() +
												(sftpParams.getUserID()==null?"":"&userid="+sftpParams.getUserID()) +
												(sftpParams.getPrivateKey()==null?"":"&privatekey="+sftpParams.getPrivateKey()) +
												"&dir=" + sftpParams.getDir() +
												"&timeout=" + sftpParams.getTimeout() +
												"&localFileName=" + localFileName +
												"&remoteFileName=" +
												"&renameFileID=" + renameFileID +
												"&debug=" + DEBUG +
												"&trialNr=" + startNr +
												"&time_delay=" + sftpParams.getTime_delay();
				str_url = XrouteSFTP.replaceWith(str_url, " " , "%20");

				LOGGER.debug("starting upload ...");

				HttpURLConnection connection = HttpURLConnectionFactory.createConnection(str_url);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));

				String inputLine = "";
				String line;
				while ((line = in.readLine()) != null) {
					inputLine += line ;
				}
				LOGGER.debug(inputLine);
				if (!inputLine.equalsIgnoreCase("OK")){
					LOGGER.debug("not ok!");
					in.close();
					connection.disconnect();
					int threadStatus = 0;
					// True only on the last attempt. For example, with trialNr 3, replies on
					// attempts 0 and 1 just lead to a retry and attempt 2 decides the result.
					if(startNr >= sftpParams.getTrialNr()-1){
						if (inputLine.startsWith("log:")){
							LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"),inputLine.substring(4)));
							status = XrouteSFTP.STATUS_ERROR;
							return XrouteSFTP.STATUS_ERROR;
						}
						try{
							// The whole joined body must be a bare integer; any other text ends
							// the send as an error.
							threadStatus = Integer.parseInt(inputLine);
						}catch(Exception nre){
							LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), "list", nre.getMessage()),nre);
							status=XrouteSFTP.STATUS_ERROR;
							return XrouteSFTP.STATUS_ERROR;
						}
						if(threadStatus == XrouteSFTP.STATUS_BEFORE_STARTING){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), MDC.getActionLabel()));
						}
						if(threadStatus == XrouteSFTP.STATUS_AFTER_CONNECT){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), MDC.getActionLabel()));
						}
						if(threadStatus == XrouteSFTP.STATUS_AFTER_LOGIN){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), MDC.getActionLabel()));
						}
						if(threadStatus == XrouteSFTP.STATUS_AFTER_SETTINGS){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), MDC.getActionLabel()));
						}
						if(threadStatus == XrouteSFTP.STATUS_AFTER_TRANSFER){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), MDC.getActionLabel()));
						}
						if(threadStatus == XrouteSFTP.STATUS_AFTER_RENAME){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), MDC.getActionLabel()));
						}
						if(threadStatus == XrouteSFTP.STATUS_AFTER_QUIT){
							LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), MDC.getActionLabel()));
						}
						status =XrouteSFTP.STATUS_ERROR;
						return XrouteSFTP.STATUS_ERROR;
					}
				} else {
					// Success moves startNr past the trial count so the loop ends after the
					// increment below.
					startNr = startNr+sftpParams.getTrialNr();
				}
				in.close();
				connection.disconnect();
				startNr++;
			}
			return XrouteSFTP.STATUS_OK;
	}

	/**
	 * Returns the status left by the last execute, or STATUS_OK if execute has not run yet.
	 */
	@Override
	public int getStatus() {
		return status;
	}
}
