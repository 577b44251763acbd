/*
 * Deletes a remote FTP directory by calling a servlet over HTTP and reading its line-based reply.
 * execute first builds FTPparameters from the request map and returns an error document if that
 * fails; otherwise deldir runs and execute returns null. deldir makes up to getTrialNr() HTTP
 * attempts, sorting each reply line by its prefix. A "posi:" line matching STATUS_OK ends the
 * retries, and the inherited status field carries the outcome back to the caller.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.HttpURLConnectionFactory;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Map;

import org.slf4j.LoggerFactory;

@Copyright( "Copyright by LanriTro GmbH. All rights reserved." )
public class DirectoryDeleteCommand extends Command {


        public DirectoryDeleteCommand() {
                super( LoggerFactory.getLogger( DirectoryDeleteCommand.class ),
                        ResourceBundle.getInstance( "de/lanritro/integration/general_bundle" ) );
        }


        /**
         * Returns an X4Document holding the exception text only when parameter setup fails; after
         * a normal run it returns null and the result is read from status.
         */
        @Override
        public X4Document execute( final Map<String, Object> requestInfos ) {
                // initialize parameter
                FTPparameters ftpParams = null;
                try{
                        ftpParams = new FTPparameters( requestInfos );
                }catch( MissingParameterException mpe ){
                        // matches() tests the whole message, so only an exception built with
                        // exactly "webPort" (raised by FTPparameters when the web container URL
                        // cannot be read) is logged as a warning; every other missing parameter is
                        // logged as an error.
                        if( mpe.getMessage().matches( "webPort" ) ) {
                                logWarn( mpe, "general_webcontainerurl_not_set" );
                        }else{
                                logError( "general_action_missing_parameter", MDC.getActionLabel(), mpe.getMessage() );
                        }
                        status = XrouteFTP.STATUS_ERROR;
                        return X4DocumentFactory.createX4Document( mpe.toString(), "UTF-8", null );
                }catch( Exception e ) {
                        logError( e, "general_param_init_error" );
                        return X4DocumentFactory.createX4Document( e.toString(), "UTF-8", null );
                }
                // Reached only when ftpParams was built, so deldir never gets null.
                deldir( ftpParams );
                return null;
        }


        /**
         * Retries the servlet call until a success position arrives or the attempt count runs out.
         * Any exception thrown inside the loop, including one from opening the connection, is
         * caught below and ends the method without further attempts.
         */
        private void deldir( FTPparameters ftpParams ) {
                logger.debug( "Preparing FTP client" );
                boolean done = false;
                // Zero-based attempt counter; with trialNr 3 the loop runs for startNr 0, 1 and 2.
                int startNr = 0;
                try{
                        // If trialNr is 0 or negative the loop never runs, done stays false and
                        // status ends as STATUS_ERROR.
                        while( startNr < ftpParams.getTrialNr() ) {
                                // Each attempt starts from STATUS_OK, so a "stat:" error from an
                                // earlier attempt does not carry into a later one.
                                status = XrouteFTP.STATUS_OK;
                                if( startNr > 0 ) {
                                        // Logs the one-based number of the attempt about to start,
                                        // so the second attempt reports "2".
                                        logWarn( "xroute_trying_delete", String.valueOf( startNr + 1 ) );
                                }
                                // The attempt number goes into the URL builder together with the
                                // servlet path for directory deletion.
                                String strUrl = buildFtpUrlForServlet( ftpParams, startNr, "/FTP/ftpdeldir", null, null );
                                // Spaces are escaped after the URL is built, so any raw space the
                                // builder leaves in still gives a valid URL.
                                strUrl = XrouteFTP.replaceWith( strUrl, " ", "%20" );

                                logger.debug( "starting deldir ..." );
                                HttpURLConnection connection = HttpURLConnectionFactory.createConnection( strUrl );

                                BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
                                String inputLine = "";
                                // Each reply line is logged in full, then handled by its prefix;
                                // lines that match no known prefix are logged as errors and do not
                                // stop the read.
                                while( ( inputLine = in.readLine() ) != null ) {
                                        logger.debug( inputLine );
                                        if( inputLine.startsWith( "file:" ) ) {
                                                logger.debug( inputLine.substring( 5 ) );
                                        }else if( inputLine.startsWith( "totalConnectionTime:" ) ) {
                                                logger.debug( "Total FTP connection time: " + inputLine.substring( "totalConnectionTime:".length() ) + " ms." );
                                        }else if( inputLine.startsWith( "transferConnectionTime:" ) ) {
                                                logger.debug( "File transfer connection time: " + inputLine.substring( "transferConnectionTime:".length() ) + " ms." );
                                        }else if( inputLine.startsWith( "transferedFileSize:" ) ) {
                                                logger.debug( "File size: " + inputLine.substring( "transferedFileSize:".length() ) + " bytes." );
                                        }else if( inputLine.startsWith( "posi:" ) ) {
                                                String strPosition = inputLine.substring( 5 );
                                                // Each check looks for the decimal text of a status
                                                // constant anywhere in the position string, and the
                                                // first match wins, so the order of these branches
                                                // decides how a string containing several such
                                                // numbers is read.
                                                if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_BEFORE_STARTING ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_AFTER_CONNECT ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded2", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_AFTER_LOGIN ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded3", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_AFTER_SETTINGS ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded4", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_AFTER_TRANSFER ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded5", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_AFTER_RENAME ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded6", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_AFTER_QUIT ) ) != -1 ) {
                                                        logWarn( "xroute_time_exceded7", MDC.getActionLabel() );
                                                }else if( strPosition.indexOf( String.valueOf( XrouteFTP.STATUS_OK ) ) != -1 ) {
                                                        // Pushing startNr past trialNr makes the outer while
                                                        // exit after this reply is read, while the inner
                                                        // loop still reads the remaining lines.
                                                        startNr += ftpParams.getTrialNr(); // finish the loop
                                                        done = true;
                                                }
                                        }else if( inputLine.startsWith( "stat:" ) ) {
                                                String strStatus = inputLine.substring( 5 );
                                                // This error mark is only kept if it arrives on the
                                                // last attempt, because status is reset at the top
                                                // of each attempt.
                                                if( strStatus.indexOf( String.valueOf( XrouteFTP.STATUS_ERROR ) ) != -1 ) {
                                                        // error
                                                        status = XrouteFTP.STATUS_ERROR;
                                                }else if( strStatus.indexOf( String.valueOf( XrouteFTP.STATUS_NO_FILE ) ) != -1 ) {
                                                        // nothing to do
                                                        in.close();
                                                        connection.disconnect();
                                                        logWarn( "xroute_no_file_dir_filter", MDC.getActionLabel(), ftpParams.getRemoteFileName() );
                                                        status = 0;
                                                        return;
                                                }
                                        }else if( inputLine.startsWith( "ftpe:" ) ) {
                                                // FTP error
                                                logError( "xroute_ftp_general_connection_error", inputLine.substring( 5 ) );
                                        }else if( inputLine.startsWith( "faex:" ) ) {
                                                // FTP error
                                                logWarn( "xroute_ftp_dir_not_exists", inputLine.substring( 5 ) );
                                                // A "faex:" reply downgrades the result to 0 but
                                                // does not stop reading, so later lines can still
                                                // change status or done.
                                                status = 0;
                                        }else if( inputLine.startsWith( "ioex:" ) ) {
                                                // FTP error
                                                logError( "xroute_ftp_general_connection_error", inputLine.substring( 5 ) );
                                        }else if( inputLine.startsWith( "alle:" ) ) {
                                                // FTP error
                                                logError( "xroute_ftp_general_connection_error", inputLine.substring( 5 ) );
                                        }else{
                                                // unknown error
                                                logError( "xroute_ftp_general_connection_error", "Unexpected: " + inputLine );
                                        }
                                }
                                in.close();
                                connection.disconnect();
                                // An attempt ends without a success position only when the reply
                                // stream closes; the loop then moves on to the next attempt.
                                startNr++;
                        }
                        // No success position in any attempt makes the whole operation an error,
                        // whatever status the last reply left.
                        if( !done ) {
                                status = XrouteFTP.STATUS_ERROR;
                                return;
                        }else if( status == XrouteFTP.STATUS_ERROR ) {
                                return;
                        }
                }catch( X4ConfigurationException ce ) {
                        logError( "xroute_ftp_servlet_connection_failed", ftpParams.getWebContainerURL() );
                        logError( ce.getMessage(), ce );
                        return;
                }catch( Exception e ) {
                        logError( e, "xroute_xrouteftp_failed", "deldir", e.getMessage() );
                        return;
                }

                // Logged only when a success position was seen and status is not STATUS_ERROR.
                logger.debug( "Xroute deldir successfully finished." );
        }

}
