package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;

import java.io.File;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * (Sendet-Thread)<BR>
 * Ein Objekt dieser Klasse bietet den eigentlichen
 * SFTP-Nachrichtensendungsdienst zum SFTP.<BR>
 * Es wird mit einem SFTP-Server verbunden (CONNECT), die uebertragende
 * SFTP-Parameter (User-ID, Password, ...) werden zum Server uebertragen
 * (SETTING), mit eingegebenen Parametern werden alle Datenaustausche
 * zwichen Client und Server durchgefuehrt (COMMAND) und zum Schluss wird
 * die Verbindung zum Server abgeschlossen (QUIT).
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPSendThread extends Thread {

	/**
	 * Logs the stack trace of any failure in run() at debug level; the failure text itself goes
	 * into statusMessage.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPSendThread.class);

	// Statuswerte
	private static final int STATUS_ERROR = -1; // Fehler
	/**
	 * Once run() has finished, status is only ever STATUS_OK or STATUS_ERROR. The numbered values
	 * below appear only while the thread is still running.
	 */
	private static final int STATUS_OK = 1; // Alles OK

	/**
	 * Progress values count downward as run() advances. STATUS_AFTER_QUIT is the last one and
	 * becomes STATUS_OK at the end of run().
	 */
	private static final int STATUS_BEFORE_STARTING = 9; // Vor den Startpunkt
	private static final int STATUS_AFTER_CONNECT = 8; // Nachdem der Verbindungsaufbau
	// zum SFTP-Server gemacht ist.
	private static final int STATUS_AFTER_LOGIN = 7; // Nach der
	// Anmeldung

	private static final int STATUS_AFTER_SETTINGS = 6; // Nachdem die Einstellungen fuer
	// den Dateiuebertragung eingestellt
	// wurden.
	private static final int STATUS_AFTER_RENAME = 4; // Nach dem Dateiquittierung
	private static final int STATUS_AFTER_QUIT = 3; // Nach dem Verbindungsabbau zum
	// SFTP-Server

	private boolean DEBUG = true; // Es soll das Debug-Protokoll gefuehrt werden

	// Aktueller Status der Uebertragung, der von aussen abgefragt
	// werden kann
	private int status = STATUS_BEFORE_STARTING;

	// Verbindungsparameter
	private String dir = null;             // Zielverzeichnis
	private String host = null;            // Adresse zum Verbindungsaufbau
	private String localFileName = null;   // Name der zu uebertragenen Datei
	private String login = null;           // Login-Name
	private String password = null;        // Passwort des Anwenders
	private String userid = null;          // Accountname des Anwenders
	private String privatekey = null;      // Privates Schlüssel des Anwenders
	private int port = 22;                 //SSH Port
	private String remoteFileName = null;  // Name der uebertragenen Datei
	/**
	 * A ';'-separated list of target names, paired by position with the ';'-separated entries of
	 * localFileName.
	 */
	private String renameFileID = null;    // Datei-ID fuer die automatische
	// Umbenennung der uebertragene Datei

	private String statusMessage = "";
	/**
	 * Stays null if run() has not started or the connect in run() threw.
	 */
	private XSFTPClient sftp = null;
	/**
	 * Part of each temporary upload name, so different trials produce different temporary names.
	 */
	private int trialNr = 0;

	/***************************************************************************
	 * CONSTRUCTOR (Freie Konstruktor)<BR>
	 * Ein Objekt dieser Klasse wird zum Versand von Dateien zum SFTP-Server
	 * konstruiert. Alle zum Versand notwendigen Parameter muessen beim
	 * Konstruktionsvorgang mitgeliefert werden.
	 **************************************************************************/
	public SFTPSendThread(

		final String thread_name, final String p_host, int p_port, final String p_login, final String p_password, final String p_userid,
		final String p_privatekey, final String p_dir, final String p_localFileName, final String p_renameFileID, final String p_remoteFileName,
		final boolean p_DEBUG, final int p_trialNr) {

		super(thread_name);
		status = STATUS_BEFORE_STARTING;
		statusMessage = "";
		sftp = null;

		host = p_host;
		port = p_port;
		login = p_login;
		password = p_password;
		userid = p_userid;
		privatekey = p_privatekey;
		dir = p_dir;
		localFileName = p_localFileName;
		renameFileID = p_renameFileID;
		remoteFileName = p_remoteFileName;

		DEBUG = p_DEBUG;
		trialNr = p_trialNr;

		// This replaces the name passed to super(), so thread_name does not survive construction.
		setName("X4_Sftp_Send " + host + ":" + port);
	}

	/***************************************************************************
	 * getStatus()<BR>
	 * Es wird den Status der Uebertragung zurueckgeliefert. Es wird
	 * STATUS_OK = 1, wenn die Uebertragung erfolgereich war und
	 * STATUS_ERROR = -1, wenn die Uebertragung Probleme bereitet.
	 **************************************************************************/
	public int getStatus() {
		return status;
	}

	/***************************************************************************
	 * getStatusMsg()<BR>
	 * Es wird eine auftretende Fehlermeldung zurueckgeliefert.<BR>
	 * Ueber Fehlermeldung steht erst nur nach der Verbindungsabbau mit Server
	 * zur Verfuegung. Moeglichkeit, dass diese manchmal einen moeglichen
	 * Fehlergrund mitliefert, der waehrend der Nachrichteruebertragung
	 * aufgetreten ist.
	 **************************************************************************/
	public String getStatusMsg() {
		return statusMessage;
	}

	/***************************************************************************
	 * run()<BR>
	 * Es wird eine Verbindung hergestellt, die Anmeldung durchgefuehrt, ins
	 * Zielverzeichnis gewechselt und alle Dateien werden uebertragen.<BR>
	 * In eine interne Variable wird den Zustand der Verbindung eingetragen. Dabei
	 * wird fuer STATUS_OK = "1" eingetragen, wenn die Uebertragung erfolgereich
	 * war, ansonsten steht das Ergebnis der Anfrage trotz Fehlers immer auf
	 * STATUS_ERROR = "-1".
	 **************************************************************************/
	@Override
	public void run() {

		try {

			//*****************************************************************
			// CONNECTION
			// Verbindungsaufnahme mit dem Server.
			//*****************************************************************

			sftp = new XSFTPClient(host, port, DEBUG);
			// The XSFTPClient constructor already opens the SSH connection, so reaching this line
			// means the connect step succeeded.
			status = STATUS_AFTER_CONNECT;

			//*****************************************************************
			// LOGIN
			// Durchfuehr die SFTP-Anmedlung.
			//*****************************************************************

			if (privatekey == null) {
				// With no private key, only password authentication is attempted.
				if(!sftp.login(login, password)) {
					throw new Exception("Login failed!");
				}
			} else {
				// With a private key, password serves as the key's passphrase and userid is passed
				// on to load the key.
				if (!sftp.login(login, password, userid, privatekey)) {
					throw new Exception("Login failed!");
				}
			}

			status = STATUS_AFTER_LOGIN;

			//*****************************************************************
			// SETTINGS
			// Es wird mit dem Verzeichnis auf SFTP-Server gearbeitet.
			//*****************************************************************

			if (dir != null) {
				// Checked first so a missing directory ends the run with a clear message instead
				// of failing later at the upload.
				if (!sftp.exist(dir)) {
					throw new Exception("Directory not existed!");
				}
				// When dir is null, files go to the login home directory.
				if (!sftp.chdir(dir)) throw new Exception("Directory not existed!");
			}

			status = STATUS_AFTER_SETTINGS;

			//*****************************************************************
			// TRANSFER
			// Es werden Daten uebertragen.
			//*****************************************************************

			StringTokenizer doc_names = null;		
			// StringTokenizer skips empty tokens, so "a;;b" yields two names. A skipped slot
			// shifts the pairing with the local files.
			if (renameFileID != null && !renameFileID.equals("")) {
				doc_names = new StringTokenizer(renameFileID, ";");
			}
			StringTokenizer local_file_names = null;
			if (localFileName != null && !localFileName.equals("")) {
				local_file_names = new StringTokenizer(localFileName, ";");
			}	
			String localFile = "";
			String documentname = "";
			int fileNumber = 0;
			// An empty or null localFileName uploads nothing, but the run still ends with
			// STATUS_OK.
			if (local_file_names != null) {
				while (local_file_names.hasMoreTokens()) {
					localFile = local_file_names.nextToken();
					fileNumber++;
					// If there are fewer target names than local files, the remaining files keep
					// their own base names. Extra target names are ignored.
					if (doc_names != null && doc_names.hasMoreTokens()) {
						documentname = doc_names.nextToken();
					} else {
						documentname = new File(localFile).getName();
					}
					// Parts are concatenated as text. For example, "/in/a.xml" with trialNr 2 on
					// the 3rd file gives "a.xml23.tmp".
					remoteFileName = new File(localFile).getName() + trialNr + fileNumber + ".tmp";
					//Datei ins eigene Verzeichnis hochladen
					sftp.put(localFile, remoteFileName);

					// Failures while clearing the old target are swallowed so the rename is still
					// attempted.
					try {
						if (sftp.exist(documentname)) {
							sftp.delete(documentname);
						}
					} catch (Exception e) {
						//nichts
					}

					// Temporaere Datei auf den Zielnamen umbenennen
					if (!sftp.rename(remoteFileName, documentname)) throw new Exception("Rename failed: " + remoteFileName);
				}
			}

			// Reached only after every file has been uploaded and renamed without an exception.
			status = STATUS_AFTER_RENAME;

			//*****************************************************************
			// QUIT
			// Es wird die Verbindung zum SFTP-Server getrennt.
			//*****************************************************************

			sftp.disconnect();

			status = STATUS_AFTER_QUIT;
		}

		//***********************************************************************
		// CATCH
		// Im Falle der Fehler werden Statusinformationen gesetzt und
		// die Verbindung zum Server wird getrennt.
		//***********************************************************************

		catch (Exception e) {
			// Any exception from connect through quit lands here. The status records only that the
			// run failed, not which step failed.
			status = STATUS_ERROR;
			statusMessage = e.toString();
			LOGGER.debug("", e);

			// sftp may still be null here if the connect failed. The resulting exception is
			// swallowed by the inner catch.
			try {
				// Verbindung zum SFTP-Server wird getrennt (falls noch nicht):
				sftp.disconnect();
			}
			catch (Exception e2) { // alles kann bis zum jetzigen Moment passieren
			}
		}

		// Only a run that got past disconnect reaches STATUS_AFTER_QUIT, so only that case is
		// turned into STATUS_OK.
		if (status == STATUS_AFTER_QUIT) {
			status = STATUS_OK;
			LOGGER.debug("successfully finished");
		}
	}

	/**
	 * Returns the temporary name of the last file handled, or the constructor value if no file was
	 * sent.
	 */
	public String getRemoteFileName() {
		return remoteFileName;
	}

}
/* end of SFTPSendThread */
