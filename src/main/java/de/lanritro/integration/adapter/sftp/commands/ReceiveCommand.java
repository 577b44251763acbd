/*
 * Runs an SFTP receive by handing the transfer to an HTTP servlet in the local web container and
 * reading back its line-based text reply. execute builds SFTPparameters from the action map and
 * passes them to receive, which follows one of two paths. For input type "modules" it calls
 * sftpreceive, which writes one file to a temporary path; this class then reads that file into an
 * X4Document and deletes it. For any other type it calls sftpmultireceive with a local directory
 * and only reads progress lines, so no document comes back. Both paths retry up to the trial
 * count, and the outcome is kept in the status field that callers read through getStatus after
 * execute.
 */
package de.lanritro.integration.adapter.sftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteSFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFTP-receive command implementation.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ReceiveCommand implements Command 
{
	/**
	 * Most failures are logged here and not thrown, so the log and getStatus are the caller's only
	 * signals.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveCommand.class);
	/**
	 * Localized message templates. Each key below is looked up here and filled by MessageFormat,
	 * so the placeholders in each template must match the argument arrays passed with it.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
	
    /**
     * Outcome of the last execute call on this instance, read by getStatus. Error paths set
     * STATUS_ERROR, both no-file paths set a literal 0, and the multi path resets it to STATUS_OK
     * at the start of each trial.
     */
    private int status = XrouteSFTP.STATUS_OK;
    /**
     * Always false; appended as the debug query parameter in both request URLs.
     */
    private final boolean DEBUG = false;

    /**
     * Executes receive: make a http connection to server, downloads file from server to local and gives feedback.
     * 
     * @param parameters action parameters
     * @return transferred file as X4Document
     */
    @Override
    public X4Document execute(Map parameters)
    {
        // Stays null if construction throws, but both catch blocks return before it is used.
        SFTPparameters sftpParams = null;

        try
        {
            // The constructor reads the raw action map; a required key that is absent surfaces as
            // MissingParameterException.
            sftpParams = new SFTPparameters(parameters);
        }
        catch (MissingParameterException mpe)
        {
        	// String.matches is a whole-string regex match, so only a message that is exactly
        	// webPort takes the warning branch. Any other message is logged as an error together
        	// with the action label.
        	if (mpe.getMessage().matches("webPort"))
        	{
        		LOGGER.warn(BUNDLE.getString("general_webcontainerurl_not_set"), mpe);
        	}
            else 
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), new Object[]{MDC.getActionLabel(), mpe.getMessage()}));
            }
        	
        	// Both failure kinds return an X4Document holding the exception text in UTF-8 with no
        	// MIME type, not null, so callers must check getStatus to tell it apart from a real
        	// payload.
        	status = XrouteSFTP.STATUS_ERROR;
        	return X4DocumentFactory.createX4Document(mpe.toString(), "UTF-8", null );
        }
        catch (Exception e)
        {
        	// Any other failure while building the parameters is logged with its stack trace.
        	LOGGER.error(BUNDLE.getString("general_param_init_error"), e);
        	status = XrouteSFTP.STATUS_ERROR;
        	return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null );
        }
        // Reached only with a fully built parameter object.
        return this.receive(sftpParams);
    }

    /**
     * Creates a http request to server, read the server response and download the file,
     * which is beeing send from server to local.
     * 
     * @param params action parameters
     * @return transferred file as X4Document
     */
    private X4Document receive(SFTPparameters params)
    {
        // Assigned only on the modules path, after the temporary file is read; every other exit
        // returns null or this still-null value.
        X4Document doc = null;
        // Chooses between the two request types below. It must not be null, because equals is
        // called on it outside any try block.
        String input_type = params.getInput_type();
        
        // Base of the per-call temporary file path; on the modules path the servlet writes to it
        // and this method reads from it.
        String localFileName = XrouteSFTP.getTmpDir();
        // Without a temporary directory, neither path can run, so the call ends with STATUS_ERROR
        // and a null document.
        if (localFileName == null)
        {
        	LOGGER.error(MessageFormat.format(BUNDLE.getString("general_missing_parameter"), new Object[]{"receive", "x4.temporaryDir"}));
        	
        	status = XrouteSFTP.STATUS_ERROR;
        	return doc;
        }
        
        // Ensures exactly one separator before the id: /tmp becomes /tmp/ and then /tmp/<id>,
        // while /tmp/ is left as it is.
        if (!localFileName.endsWith(System.getProperty("file.separator")))
        {
            localFileName += System.getProperty("file.separator");
        }

        String tmpID = XrouteSFTP.getTmpID();

        // Built on both paths but sent to the server only on the modules path; the multi request
        // sends an empty localFileName.
        localFileName = localFileName + tmpID;

        // Any input type other than exactly "modules" (case-sensitive) takes the multi-file path.
        if  (!input_type.equals("modules"))
        {
        	String localDir = null;
        	try
        	{
        		// The directory parameter is URL-decoded as UTF-8, so %20 becomes a space. A null
        		// value stays null so the check below can report it.
        		localDir = params.getLocalDir() == null ? null : URLDecoder.decode(params.getLocalDir(), "UTF-8");
        	}
        	catch (UnsupportedEncodingException e) 
        	{
        		// UTF-8 is a charset every JVM must support, so this fallback to the
        		// platform-default decode is not expected to run.
        		localDir = URLDecoder.decode(params.getLocalDir());
			}
            // A missing directory is logged under the name lokalDir and ends the call with
            // STATUS_ERROR.
            if (localDir == null)
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"), new Object[]{MDC.getActionLabel(), "lokalDir"}));
                
            	status = XrouteSFTP.STATUS_ERROR;
            	return null;
            }

            try
            {
                // A relative path is rejected here instead of being resolved against this JVM's
                // working directory.
                if (!new File(localDir).isAbsolute())
                {
                	LOGGER.error(BUNDLE.getString("xroute_lokaldir_error"));
                	status = XrouteSFTP.STATUS_ERROR;
                	return null;
                }

                // Normalizes the path and adds a trailing separator. The request below still sends
                // params.getLocalDir() exactly as it was given, not this value.
                localDir = new File(localDir).getAbsolutePath();
                
                if (!localDir.endsWith(System.getProperty("file.separator")) )
                {
                    localDir = localDir + System.getProperty("file.separator");
                }
            }
            catch(Exception e)
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", e.getMessage()}), e);
                status = XrouteSFTP.STATUS_ERROR;
                return null;
            }

            try
            {
                // Set only when a posi: line reports STATUS_OK; without it every trial counts as
                // failed, whatever status says.
                boolean done = false;

                // Each trial is a new HTTP request, and k is also sent as the trialNr query
                // parameter.
                for(int k = 0; k < params.getTrialNr(); k++)
                {
                    // Reset at each trial so that errors from an earlier failed attempt do not
                    // carry over into a later one.
                    status = XrouteSFTP.STATUS_OK;
                    // if failed
                    if(k > 0)
                    {
                        // Retry warnings show the one-based attempt number, so k=1 logs 2.
                        LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_transfer"), new Object[]{String.valueOf(k + 1)}));
                    }
                    
                    // The endpoint is <webContainerURL>/<INSTANCENAME>/SFTP/sftpmultireceive with
                    // every setting as a query parameter; values are appended without URL
                    // encoding.
                    StringBuilder urlBuilder = new StringBuilder().append(params.getWebContainerURL());
                    urlBuilder.append("/").append(Keywords.INSTANCENAME).append("/SFTP").append("/sftpmultireceive?");
                    urlBuilder.append("host=").append(params.getHost());
                    urlBuilder.append("&port=").append(params.getPort());
                    urlBuilder.append("&login=").append(params.getLogin());
                    urlBuilder.append("&password=").append(params.getPassword());                    
                    // userid and privatekey are added only when set, so the server never receives
                    // the text "null" for them.
                    urlBuilder.append(params.getUserID() == null ? "" : "&userid="+params.getUserID());
                    urlBuilder.append(params.getPrivateKey() == null ? "" : "&privatekey="+params.getPrivateKey());
                    urlBuilder.append("&dir=").append(params.getDir());
                    urlBuilder.append("&timeout=").append(params.getTimeout());
                    // localFileName, remoteFileName and renameFileID are sent empty on this path;
                    // dir, filter and max go with them.
                    urlBuilder.append("&localFileName=");
                    urlBuilder.append("&remoteFileName=");
                    urlBuilder.append("&renameFileID=");
                    urlBuilder.append("&debug=").append(DEBUG);
                    urlBuilder.append("&trialNr=").append(k);
                    urlBuilder.append("&time_delay=").append(params.getTime_delay());
                    urlBuilder.append("&localDir=").append(params.getLocalDir());
                    urlBuilder.append("&filter=").append(params.getFilter());
                    urlBuilder.append("&max=").append(params.getMax());
                    urlBuilder.append("&delete=").append(params.getDelete());
                    
                    String str_url  = urlBuilder.toString();
                    // Passes the URL to XrouteSFTP.replaceWith to turn spaces into %20; no other
                    // characters are rewritten here.
                    str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");

                    LOGGER.debug("starting download ...");

                    // Opening the connection and reading its stream can throw
                    // X4ConfigurationException or IOException. Both are caught outside the loop,
                    // so either one also ends any remaining trials.
                    HttpURLConnection con = HttpURLConnectionFactory.createConnection(str_url);

                    // The reply is decoded with the platform default charset and read one line at
                    // a time.
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String inputLine = "";
                    while (( inputLine = in.readLine()) != null)
                    {
                        LOGGER.debug(inputLine);

                        String str;

                        // Each line is classified by its five-character prefix, which substring(5)
                        // strips off.
                        if(inputLine.startsWith("file:"))
                        {
                            // file: lines name transferred items and go only to the debug log.
                            str = inputLine.substring(5);
                            LOGGER.debug(str);
                            continue;
                        }

                        // posi: reports the stage a transfer reached. Each check looks for the
                        // constant's decimal digits anywhere in the text with indexOf, so the
                        // first constant in this chain whose digits appear wins, and the order of
                        // the checks decides ambiguous replies.
                        if ( inputLine.startsWith("posi:") )
                        {
                            str = inputLine.substring(5);
                            
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_BEFORE_STARTING)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_CONNECT)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_LOGIN)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_SETTINGS)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_TRANSFER)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_RENAME)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_AFTER_QUIT)) != -1)
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), new Object[]{MDC.getActionLabel()}));
                            }
                            else
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_OK)) != -1)
                            {
                                // ok
                                k = k + params.getTrialNr();
                                // Adding the trial count to k ends the loop after this reply: with
                                // trialNr 3 at k=0, k becomes 3 and then 4 after the increment.
                                // The rest of the stream is still read before closing.
                                done = true;
                            }
                            continue;
                        }
                        
                        // stat: lines carry a final state. An error code marks this trial as
                        // failed while reading goes on.
                        if(inputLine.startsWith("stat:"))
                        {
                            str = inputLine.substring(5);

                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_ERROR)) != -1)
                            {
                                status = XrouteSFTP.STATUS_ERROR;
                                continue;
                            }
                            // A missing file is not treated as an error: the stream is closed, a
                            // warning naming the filter is logged, status becomes 0, and null is
                            // returned at once with no further trials.
                            if(str.indexOf(String.valueOf(XrouteSFTP.STATUS_NO_FILE)) != -1)
                            {
                                // no file return status OK;
                                in.close();
                                con.disconnect();
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), new Object[]{MDC.getActionLabel(), params.getFilter()}));
                                status = 0;
                                return null;
                            }
                            continue;
                        }
                        
                        // ftpe:, ioex: and alle: lines all carry server-side error text. Each is
                        // logged and marks the trial as STATUS_ERROR.
                        if(inputLine.startsWith("ftpe:"))
                        {
                            String exp = inputLine.substring(5);
                            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), new Object[]{exp}));
                            status = XrouteSFTP.STATUS_ERROR;
                            continue;
                        }

                        if(inputLine.startsWith("ioex:"))
                        {
                            String exp = inputLine.substring(5);
                            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), new Object[]{exp}));
                            status = XrouteSFTP.STATUS_ERROR;
                            continue;
                        }

                        if(inputLine.startsWith("alle:"))
                        {
                            String exp = inputLine.substring(5);
                            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), new Object[]{exp}));
                            status = XrouteSFTP.STATUS_ERROR;
                            continue;
                        }
                        
                        // A line with none of the known prefixes is logged as unexpected and also
                        // sets STATUS_ERROR.
                        LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), new Object[]{"Unexpected: "+inputLine}));
                        status = XrouteSFTP.STATUS_ERROR;
                    }

                    // Closed at the end of every trial, including the successful one.
                    in.close();
                    con.disconnect();
                }

                // No trial got a posi: OK reply, so the call fails even if no error line was seen.
                if(!done)
                {
                    status = XrouteSFTP.STATUS_ERROR;
                    return null;
                }

                // done can be true while status is STATUS_ERROR if an error line came in the same
                // reply as the OK. Past this check the multi path still returns the null doc.
                if (status == XrouteSFTP.STATUS_ERROR)
                    return null;
            }
            catch(X4ConfigurationException ce)
            {
            	// Logs the web container URL that was targeted, then the exception itself.
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), new Object[]{params.getWebContainerURL()}));
                LOGGER.error(ce.getMessage(), ce);
                status = XrouteSFTP.STATUS_ERROR;
                return null;
            }
            catch(IOException ioe)
            {
            	// An I/O failure while connecting or reading ends all remaining trials at once.
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", ioe.getMessage()}), ioe);
                status = XrouteSFTP.STATUS_ERROR;
                return null;
            }
            catch(Exception e)
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", e.getMessage()}), e);
            	status = XrouteSFTP.STATUS_ERROR;
            	return null;
            }
        }
        else
        {
            // Single-file path: the servlet writes one file to localFileName, and it is read back
            // after the loop.
            try
            {
                // Unlike the multi path, status is not reset per trial. With a trial count of zero
                // or less, no request is made and control goes straight to reading the temporary
                // file.
                for(int k = 0; k < params.getTrialNr(); k++)
                {
                    // if failed
                    if(k > 0)
                    {
                        LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_trying_transfer"), new Object[]{String.valueOf(k + 1)}));
                    }
                    
                    StringBuilder urlBuilder = new StringBuilder().append(params.getWebContainerURL());
                    // The sftpreceive endpoint receives the temporary path as localFileName, which
                    // is where the downloaded file is expected to appear.
                    urlBuilder.append("/").append(Keywords.INSTANCENAME).append("/SFTP").append("/sftpreceive?");
                    urlBuilder.append("host=").append(params.getHost());
                    urlBuilder.append("&port=").append(params.getPort());
                    urlBuilder.append("&login=").append(params.getLogin());
                    urlBuilder.append("&password=").append(params.getPassword());
                    urlBuilder.append(params.getUserID() == null ? "" : "&userid="+params.getUserID());
                    urlBuilder.append(params.getPrivateKey() == null ? "" : "&privatekey="+params.getPrivateKey());
                    urlBuilder.append("&dir=").append(params.getDir());
                    urlBuilder.append("&timeout=").append(params.getTimeout());
                    urlBuilder.append("&localFileName=").append(localFileName);
                    // remoteFile is added only when set; the filter is sent in either case.
                    urlBuilder.append(params.getRemoteFileName() == null ? "" : "&remoteFile="+params.getRemoteFileName());
                    urlBuilder.append("&delete=").append(params.getDelete());
                    urlBuilder.append("&filter=").append(params.getFilter());
                    urlBuilder.append("&debug=").append(DEBUG);
                    urlBuilder.append("&trialNr=").append(k);
                    urlBuilder.append("&time_delay=").append(params.getTime_delay());
                    
                    String str_url  = urlBuilder.toString();
                    str_url = XrouteSFTP.replaceWith(str_url, " ", "%20");
                
                    LOGGER.debug("starting download ...");

                    HttpURLConnection con = HttpURLConnectionFactory.createConnection(str_url);

                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    // collect the response, skipping file notifications
                    String inputLine = "";
                    // Non-file lines are joined with no separator, so a reply of "file:a" followed
                    // by "OK" leaves inputLine as "OK".
                    String line;
                    while (( line = in.readLine()) != null)
                    {
                        if(line.startsWith("file:"))
                        {
                            LOGGER.debug(line.substring(5));
                            continue;
                        }
                        inputLine = inputLine + line;
                    }

                    LOGGER.debug(inputLine);

                    // The comparison ignores case, so "ok" also counts as success.
                    if(!inputLine.equalsIgnoreCase("OK"))
                    {
                        LOGGER.debug("not ok!");
                        // Closed here before the reply is examined. If the loop goes on, the close
                        // at the end of the loop body runs as well.
                        in.close();
                        con.disconnect();

                        int threadStatus = 0;

                        // log: replies carry error text and end the call at once, with no retry.
                        if(inputLine.startsWith("log:"))
                        {
                            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_general_connection_error"), new Object[]{inputLine.substring(4)}));
                            status = XrouteSFTP.STATUS_ERROR;
                            return null;
                        }

                        try
                        {
                            // Otherwise the whole joined reply must parse as one integer code.
                            // Anything else, such as a number followed by text, ends the call with
                            // STATUS_ERROR.
                            threadStatus = Integer.parseInt(inputLine);
                        }
                        catch(Exception nre)
                        {
                            LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", nre.getMessage()}), nre);
                            status = XrouteSFTP.STATUS_ERROR;
                            return null;
                        }

                        // Each check below is a separate if that compares the whole code. The
                        // stage checks only log, and control then falls through to the retry
                        // decision.
                        if(threadStatus == XrouteSFTP.STATUS_BEFORE_STARTING)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded"), new Object[]{MDC.getActionLabel()}));
                        }
                        if(threadStatus == XrouteSFTP.STATUS_AFTER_CONNECT)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded2"), new Object[]{MDC.getActionLabel()}));
                        }
                        if(threadStatus == XrouteSFTP.STATUS_AFTER_LOGIN)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded3"), new Object[]{MDC.getActionLabel()}));
                        }
                        if(threadStatus == XrouteSFTP.STATUS_AFTER_SETTINGS)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded4"), new Object[]{MDC.getActionLabel()}));
                        }
                        if(threadStatus == XrouteSFTP.STATUS_AFTER_TRANSFER)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded5"), new Object[]{MDC.getActionLabel()}));
                        }
                        if(threadStatus == XrouteSFTP.STATUS_AFTER_RENAME)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded6"), new Object[]{MDC.getActionLabel()}));
                        }
                        if(threadStatus == XrouteSFTP.STATUS_AFTER_QUIT)
                        {
                            LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_time_exceded7"), new Object[]{MDC.getActionLabel()}));
                        }
                        // A missing file is logged as an error when a specific remote name was
                        // asked for, and as a warning naming the filter otherwise. Both cases set
                        // status to 0 and return null with no retry.
                        if(threadStatus == XrouteSFTP.STATUS_NO_FILE)
                        {
                            // no file return status OK;
                            if(params.getRemoteFileName() != null && params.getRemoteFileName().length() != 0)
                            {
                                LOGGER.error(MessageFormat.format(BUNDLE.getString("general_file_not_found"), new Object[]{MDC.getActionLabel(), params.getRemoteFileName()}));
                            }
                            else
                            {
                                LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), new Object[]{MDC.getActionLabel(), params.getFilter()}));
                            }
                            status = 0;
                            return null;
                        }

                        // Only the last trial turns a stage code into STATUS_ERROR; with trialNr
                        // 3, k=0 and k=1 loop again and k=2 fails.
                        if(k >= params.getTrialNr() - 1)
                        {
                            status = XrouteSFTP.STATUS_ERROR;
                            return null;
                        }
                    }
                    else
                    {
                        // ok
                        k = k + params.getTrialNr();
                    }

                    // After an OK reply, k has been pushed past the trial count, so this is the
                    // last iteration.
                    in.close();
                    con.disconnect();
                }
            }
            catch(X4ConfigurationException ce)
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_ftp_servlet_connection_failed"), new Object[]{params.getWebContainerURL()}));
                LOGGER.error(ce.getMessage(), ce);
                status = XrouteSFTP.STATUS_ERROR;
                // doc is still null here, so every catch on this path returns null.
                return doc;
            }
            catch(IOException ioe)
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", ioe.getMessage()}), ioe);
                status = XrouteSFTP.STATUS_ERROR; 
                return doc;
            }
            catch(Exception e)
            {
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", e.getMessage()}), e);
            	status = XrouteSFTP.STATUS_ERROR;
            	return doc;
            }

            /* Download file from webserver to local drive */
            File inputFile = new File(localFileName);

            // Reads the whole file that the servlet wrote at localFileName into memory.
            try
            {
                // byte array for download
                byte[] buffer = new byte[3 * 1024];

                // the target file as byte array
                FileInputStream in = new FileInputStream(inputFile);
                // Holds the entire file, so memory use grows with the file's size.
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                int c; 

                // Copies in chunks of up to 3 KB until read returns -1.
                while((c = in.read(buffer, 0, buffer.length)) != -1)
                {
                    out.write(buffer, 0, c);
                }
                in.close();
                out.close();
                
                // Removed once its bytes are held in memory.
                inputFile.delete();

                // The bytes are wrapped unchanged as application/octet-stream and labelled with
                // the IANA name of the JVM's file.encoding.
                doc = X4DocumentFactory.createX4Document(out.toByteArray(),
                        MimeTypeUtils.getIANAEncodingName(System.getProperty("file.encoding")),
                        "application/octet-stream");
            }
            catch(Exception e)
            {
            	// Any failure while reading the file ends the call with STATUS_ERROR and a null
            	// document.
            	LOGGER.error(MessageFormat.format(BUNDLE.getString("xroute_xrouteftp_failed"), new Object[]{"receive", e.getMessage()}), e);
            	status = XrouteSFTP.STATUS_ERROR;
            	return null;
            }
        }
        // Reached by the multi path with doc null and by the modules path with the file's content.
        LOGGER.debug("file download complete.");
        LOGGER.debug("iXroute receive successfull.");

        return doc;
    }

    /**
     * Gets transfer status 
     * 
     * @return status transfer status
     */
    @Override
    public int getStatus()
    {
        // Reflects only the most recent execute call on this instance.
        return status;
    }
}
