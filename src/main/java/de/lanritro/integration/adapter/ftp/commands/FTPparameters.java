/*
 * Holds the settings for one FTP operation, filled either from a request map or from an
 * HttpServletRequest. The map constructor reads the web container URL from configuration, requires
 * "action", then validates and URL-encodes the other entries and applies defaults, throwing
 * MissingParameterException with the name of the first missing or invalid one. The request
 * constructor reads raw, unencoded parameters, with fewer checks and its own defaults. Plain
 * getters and setters expose every field afterwards; getDir and setFilter also supply defaults.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.exceptions.MissingParameterException;
import de.lanritro.integration.adapter.ftp.common.FTPConstants;
import de.lanritro.integration.util.config.X4ConfigFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@Copyright( "Copyright by LanriTro GmbH. All rights reserved." )
public class FTPparameters
{

	private final static String UTF_8 = "UTF-8"; // NOI18N

	// connection params
	private String host;
	private int port;
	private String login;
	private String password;
	private String dir = null;

	private String delete = null;
	private boolean deleteFlag = true;

	private String mode = null;

	/**
	 * Both timeout and timeDelay are overwritten by the "timeout" map entry; the request
	 * constructor sets timeout to 300000 instead and reads timeDelay separately.
	 */
	private int timeout = 30000; // Milliseconds
	private int timeDelay = 1800;

	/**
	 * "*" maps to 0, a missing or empty value maps to 1, and negative numbers are raised to 0.
	 */
	private int max;
	/**
	 * The number of servlet attempts the commands make; 3 unless "retries" or "trialNr" overrides
	 * it.
	 */
	private int trialNr = 3;

	private String inputType = null;
	private boolean append = false;

	private boolean toXML = false;


	private String remoteFileName = null;

	// local params
	private String action = null;
	private Object input = null;
	private String localDir = null;
	private String filter = null;
	private String webContainerURL = null;
        private String filemode;

	/**
	 * FTP parameters
	 * @param params
	 * @throws MissingParameterException
	 * @throws UnsupportedEncodingException 
	 */
        public FTPparameters( Map<String, Object> params ) throws MissingParameterException, UnsupportedEncodingException{
		// Any failure reading the configured URL, including a null value that makes trim() throw,
		// is reported as the missing parameter "webPort", the message execute checks for.
		try{
			// get webpath, if exist
			webContainerURL = X4ConfigFactory.get().getValue( "x4.webContainerURL" );
			// Prefixes a missing scheme; "localhost:8080" becomes "http://localhost:8080".
			if(!webContainerURL.trim().toLowerCase().matches("https?:.*")) webContainerURL = "http://" + webContainerURL;
		}catch(Exception e){
			throw new MissingParameterException( "webPort" );
		}

		try{
			// A missing "action" entry makes toString() throw a NullPointerException, which is
			// turned into a MissingParameterException.
			action = params.get( "action" ).toString();
		}catch(NullPointerException e){
			throw new MissingParameterException( "action" );
		}

		// Runs only after the web container URL and action are set, because the validation below
		// branches on action.
		initParameter( params );
	}


	/**
	 * init parameter from a param-map
	 * @param params
	 * @throws MissingParameterException
	 * @throws UnsupportedEncodingException 
	 */
        private void initParameter( final Map<String, Object> params ) throws MissingParameterException, UnsupportedEncodingException{
		input = params.get( "input" );
		localDir = (String)params.get( "lokalDir" );

		if( localDir == null ) localDir = "";
		// URL-encoding happens after the empty default, so a missing local directory becomes an
		// empty string instead of null.
		localDir = URLEncoder.encode( localDir,  UTF_8 );

		filter = (String)params.get( "filter" );

		if( filter != null ) filter = filter.trim();
		// A blank filter defaults to "*", which URLEncoder leaves unchanged.
		if( filter == null || filter.length() == 0 ) filter = "*";
		filter = URLEncoder.encode( filter, UTF_8 );

		// extract and validate host
		host = encode( params.get( "host" ) );

		if( host == null )
		{
			throw new MissingParameterException( "host" );
		}
		// extract and validate port
		String portStr = encode( params.get( "port" ) );

		if( portStr == null )
		{
			throw new MissingParameterException( "port" );
		}
		// Short.parseShort takes values up to 32767 only, so "8080" parses but "50000" throws
		// NumberFormatException, which is not a MissingParameterException.
		port = Short.parseShort( portStr );

		// extract and validate login
		login = encode( params.get( "login" ) );

		if( login == null )
		{
			throw new MissingParameterException( "login" );
		}

		// extract and validate password
		password = encode( params.get( "password" ) );

		// An empty password is accepted; only an absent one is rejected.
		if( password == null ) // || password.length() == 0 is allowed
		{
			throw new MissingParameterException( "password" );
		}

		// extract and validate dir
		dir = (String)params.get( "dir" );

		// An empty dir is accepted and passes through encoding as an empty string.
		if( dir == null ) // || dir.length() == 0 is allowed
		{
			throw new MissingParameterException( "dir" );
		}
		dir = URLEncoder.encode( dir,  UTF_8 );

		// Only actions other than list, delete and mkdir need an explicit "true" or "false" delete
		// entry, matched case-insensitively.
		if( !action.equalsIgnoreCase( "list" ) && !action.equalsIgnoreCase( "delete" ) && !action.equalsIgnoreCase( "mkdir" ) )
		{
			// extract and validate delete
			delete = encode( params.get( "delete" ) );

			if( delete == null || ( !delete.equalsIgnoreCase( "true" ) && !delete.equalsIgnoreCase( "false" ) ) )
			{
				throw new MissingParameterException( "delete" );
			}
			deleteFlag = Boolean.parseBoolean( delete );
		}

		// The mode comes from "transfer_mode", but the exception names it "mode".
		mode = encode( params.get( "transfer_mode" ) );

		if( mode == null || ( !mode.equalsIgnoreCase( "active" ) && !mode.equalsIgnoreCase( "passive" ) ) )
		{
			throw new MissingParameterException( "mode" );
		}

		String strTimeout = encode( params.get( "timeout" ) );

		if( strTimeout != null && strTimeout.length() > 0 ) {
			// A non-numeric timeout throws NumberFormatException here.
			timeDelay = Integer.parseInt( strTimeout );
			timeout = timeDelay;
		}

		String maxValue = (String)params.get( "max" );
		if( maxValue == null ) maxValue = "1";
		// Encoding does not change "*" or digits, so the checks below see the value as given.
		String strMax = URLEncoder.encode( maxValue,  UTF_8 );
		if( strMax == null || strMax.length() == 0 ) {
			max = 1;
		} else if( strMax.equalsIgnoreCase( "*" ) ) {
			max = 0;
		} else {
			max = Integer.parseInt( strMax );
			if( max < 0 ) max = 0;
		}

		String retries = (String)params.get( "retries" );
		if( retries == null ) retries = "3";
		// An empty retries string keeps the field default of 3; any other value must parse as an
		// int.
		String strTrialNr = URLEncoder.encode( retries,  UTF_8 );
		if( strTrialNr != null && strTrialNr.length() > 0 ) {
			trialNr = Integer.parseInt( strTrialNr );
		}

		inputType = encode( params.get( "input_type" ) );
		// The default depends on max, so max must be set first; max 1 gives "modules", and any
		// other value, including 0 from "*", gives "directory".
		if( inputType == null ) {
			if( max == 1 ) {
				inputType = "modules";
			} else {
				inputType = "directory";
			}
		}

		if( params.get( "append" ) != null ) {
			String strAppend = URLEncoder.encode( (String)params.get( "append" ),  UTF_8 );
			append = Boolean.parseBoolean( strAppend );
		}

		// extract and validate remoteFileName
		remoteFileName = encode( params.get( "documentname" ) );

		// For delete, deldir, receive and send, at least one of documentname and filter must be
		// non-blank.
		if(	(   action.equalsIgnoreCase( "delete" )
			||  action.equalsIgnoreCase( "deldir" )
			||  action.equalsIgnoreCase( "receive" )
			||  action.equalsIgnoreCase( "send" )
		    )
		    && ( remoteFileName == null || remoteFileName.trim().length() == 0 )
		    && ( filter == null || filter.trim().length() == 0 )
		    )
		{
		    throw new MissingParameterException( "documentname or filter" );
		}

		String strFilemode = (String)params.get( "filemode" );
		if( strFilemode != null ) {
			filemode = URLEncoder.encode( strFilemode,  UTF_8 );
		}

		if( params.get( "toXML" ) != null ) {
			String strToXML = URLEncoder.encode( (String)params.get( "toXML" ),  UTF_8 );
			toXML = Boolean.parseBoolean( strToXML );
		}

	}


	/**
	 * Returns null for null, and otherwise casts to String before encoding, so a non-String value
	 * throws ClassCastException; for example "a b" becomes "a+b".
	 */
	private static String encode( Object value ) throws UnsupportedEncodingException
	{
		return value == null ? null : URLEncoder.encode( (String)value, UTF_8 );
	}


	/**
	 * Reads raw, unencoded parameters. Port falls back to FTPConstants.CONTROL_PORT and timeout to
	 * 300000 ms, and filter is not defaulted here, so it may be null.
	 */
	public FTPparameters( HttpServletRequest request )
	{

                port = FTPConstants.CONTROL_PORT;
		timeout = 300000; // Milliseconds
		remoteFileName = null;

		host = request.getParameter( "host" );
		String portStr = request.getParameter( "port" );
		if( portStr != null && portStr.length() > 0 )
		{
			port = Short.parseShort( portStr );
		}
		login = request.getParameter( "login" );
		password =        request.getParameter( "password" );

		dir = request.getParameter( "dir" );

		String strTimeout = request.getParameter( "timeout" );
		if( strTimeout != null && strTimeout.length() > 0 )
			timeout = Integer.parseInt( strTimeout );

		String strMax = request.getParameter( "max" );
		if( strMax == null || strMax.length() == 0 ) {
			max = 1;
		} else if( strMax.equalsIgnoreCase( "*" ) ) {
			max = 0;
		} else {
			max = Integer.parseInt( strMax );
			if( max < 0 ) max = 0;
		}

		// This constructor reads the mode from "mode", while the map constructor reads it from
		// "transfer_mode".
		mode = request.getParameter( "mode" );

		filemode = request.getParameter( "filemode" );

		remoteFileName = request.getParameter( "remoteFile" );

		delete = request.getParameter( "delete" );

		deleteFlag = false;
		// Any value other than "true", in any case, leaves deleteFlag false.
		if( delete != null && ( delete.equalsIgnoreCase( "true" ) || delete.equalsIgnoreCase( "false" ) ) )
		{
			if( delete.equalsIgnoreCase( "true" ) ) deleteFlag = true;
			if( delete.equalsIgnoreCase( "false" ) ) deleteFlag = false;
		}  else {
			deleteFlag = false;
		}
		filter = request.getParameter( "filter" );

		append = false;
		String strAppend = request.getParameter( "append" );
		if( strAppend != null && strAppend.equalsIgnoreCase( "true" ) )
			append = true;

		// Both parameters are required: a missing or non-numeric value throws
		// NumberFormatException from the constructor.
		trialNr = Integer.parseInt( request.getParameter( "trialNr" ) );
		timeDelay = Integer.parseInt( request.getParameter( "time_delay" ) );
	}

	public void setHost( String host )
	{
		this.host = host;
	}

	public void setPort( int port )
	{
		this.port = port;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public void setDir( String dir )
	{
		this.dir = dir;
	}

	public void setDelete( String delete )
	{
		this.delete = delete;
	}

	public void setDeleteFlag( boolean deleteFlag )
	{
		this.deleteFlag = deleteFlag;
	}

	public void setMode( String mode )
	{
		this.mode = mode;
	}

	public void setTimeout( int timeout )
	{
		this.timeout = timeout;
	}

	public void setTimeDelay( int timeDelay )
	{
		this.timeDelay = timeDelay;
	}

	public void setTrialNr( int trialNr )
	{
		this.trialNr = trialNr;
	}

	public void setInputType( String inputType )
	{
		this.inputType = inputType;
	}

	public void setRemoteFileName( String remoteFileName )
	{
		this.remoteFileName = remoteFileName;
	}

	public void setAction( String action )
	{
		this.action = action;
	}

	public void setInput( Object input )
	{
		this.input = input;
	}

	public void setLocalDir( String localDir )
	{
		this.localDir = localDir;
	}

	/**
	 * A null filter becomes "*", the same default the map constructor uses for a blank one.
	 */
	public void setFilter( String filter ) {
		if( filter == null )
			this.filter = "*";
		else
			this.filter = filter;
	}

	public void setWebContainerURL( String webContainerURL )
	{
		this.webContainerURL = webContainerURL;
	}

	public void setToXML( boolean toXML )
	{
		this.toXML = toXML;
	}

	public void setFilemode( String filemode )
	{
		this.filemode = filemode;
	}


	public String getAction()
	{
		return action;
	}

	public boolean isAppend()
	{
		return append;
	}

	public String getDelete()
	{
		return delete;
	}

	public boolean isDeleteFlag()
	{
		return deleteFlag;
	}

	/**
	 * A null dir is reported as "/", while an empty string is returned as is.
	 */
	public String getDir()
	{
		if( dir == null )
		{
			return "/";
		}else{
			return dir;
		}
	}

	public String getHost()
	{
		return host;
	}

	public String getInputType()
	{
		return inputType;
	}

	public String getLogin()
	{
		return login;
	}

	public int getMax()
	{
		return max;
	}

	public String getMode()
	{
		return mode;
	}

	public String getPassword()
	{
		return password;
	}

	public int getPort()
	{
		return port;
	}

	public String getRemoteFileName()
	{
		return remoteFileName;
	}

	public int getTimeDelay()
	{
		return timeDelay;
	}

	public int getTrialNr()
	{
		return trialNr;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public String getFilter()
	{
		return filter;
	}

	public Object getInput()
	{
		return input;
	}

	public String getLocalDir()
	{
		return localDir;
	}

	public String getWebContainerURL()
	{
		return webContainerURL;
	}

	public void setMax( int max )
	{
		this.max = max;
	}

	public void setAppend( boolean append )
	{
		this.append = append;
	}

	public boolean isToXML()
	{
		return toXML;
	}

	public String getFilemode()
	{
		return filemode;
	}
}
