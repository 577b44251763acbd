/*
 * Shared constants for the FTP adapter: transfer type and connection mode codes, the line
 * terminator, the default control port, label prefixes for time and size reports, and the integer
 * status codes that FTPResponse starts from and stores.
 */
package de.lanritro.integration.adapter.ftp.common;

import de.lanritro.Copyright;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class FTPConstants {
	public static final String ASCII_TRANSFER_TYPE = "A";
	public static final String BINARY_TRANSFER_TYPE = "I";
	public static final String PASSIVE_CONNECT_MODE = "PASV";
	public static final String ACTIVE_CONNECT_MODE = "ACTV";
	public static final String EOL = "\r\n";
	public static final int CONTROL_PORT = 21;
	
	public static final String TOTAL_CONNECTION_TIME = "totalConnectionTime:";
	public static final String TRANSFER_CONNECTION_TIME = "transferConnectionTime:";
	public static final String FILE_SIZE = "transferedFileSize:";
	
	//Stati
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR = -1;
	/**
	 * The progress stati count down as a run advances, from 9 before starting to 5 after the
	 * transfer, while 1, 2 and -1 are outcomes.
	 */
	public static final int STATUS_BEFORE_STARTING = 9;
	public static final int STATUS_AFTER_CONNECT = 8;
	public static final int STATUS_AFTER_LOGIN = 7;
	public static final int STATUS_AFTER_SETTINGS = 6;
	public static final int STATUS_AFTER_TRANSFER = 5;
	public static final int STATUS_NO_FILE = 2;
}
