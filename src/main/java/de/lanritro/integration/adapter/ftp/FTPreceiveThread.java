/*
 * Runs one FTP download on its own thread. It connects, logs in, sets the connect mode and
 * directory, then picks the remote file either by its given name or as the first match of a
 * semicolon-separated filter, fetches it to the local path and may delete it on the server.
 * Progress, the fetched file entry, error texts and total time all go into one FTPResponse, which
 * callers read through getResponse or getStatus. The finally block always tries to quit the
 * connection.
 */
package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;
import de.lanritro.integration.adapter.ftp.common.FTPFile;
import de.lanritro.integration.adapter.ftp.common.FTPResponse;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;

import java.text.MessageFormat;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class receives files from Server
 *
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class FTPreceiveThread extends Thread {

  private static final Logger LOGGER = LoggerFactory.getLogger(FTPreceiveThread.class);

  private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

  private FTPClientCommons ftp = null;

  private FTPparameters ftpParams;

  private String localFileName = null;

  private boolean debug = true;

  /**
   * Status is written here step by step during run, so a caller reading it can tell how far run
   * got.
   */
  private final FTPResponse response = new FTPResponse();

  /**
   * Constructor
   *
   */
  public FTPreceiveThread(String threadName, FTPparameters ftpParams, String localFileName) {
    super(threadName);
    // This value is set before start, so a caller polling before run begins sees it.
    response.setStatus(XrouteFTP.STATUS_BEFORE_STARTING);
    this.ftpParams = ftpParams;
    this.localFileName = localFileName;
    // Replaces the threadName given to super with a name built from host and port.
    setName("X4_Ftp_Receive " + ftpParams.getHost() + ":" + ftpParams.getPort());
  }

  /**
   * Thread run
   *
   */
  @Override
  public void run() {

    // Taken before connecting, so the total time covers connect, login, lookup and transfer;
    // finally stores it on every exit path.
    long totalStartTime = System.currentTimeMillis();

    try {
      ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), debug);

      response.setStatus(XrouteFTP.STATUS_AFTER_CONNECT);

      ftp.login(ftpParams.getLogin(), ftpParams.getPassword());

      response.setStatus(XrouteFTP.STATUS_AFTER_LOGIN);

      // Any mode other than ACTIVE, in any letter case, gives passive mode.
      if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
        ftp.setACTIVEConnectMode();
      else
        ftp.setPASSIVEConnectMode();

      ftp.chdir(ftpParams.getDir());

      // Vorlage des Dateinamens pruefen / ermitteln und Holen
      String remoteFileName = ftpParams.getRemoteFileName();
      FTPUtils.println(debug, "XrouteFTP - Remote before: *" + remoteFileName + "*");
      // Only a non-blank name is checked for existence; a null name or a name like "  " (trimmed
      // length 0) falls through to the filter search.
      if (remoteFileName != null && remoteFileName.trim().length() > 0) {
        if (!checkFileName(ftp, remoteFileName)) {
          LOGGER.error(MessageFormat.format(BUNDLE.getString("general_file_not_found"), MDC.getActionLabel(), remoteFileName));
          response.setStatus(XrouteFTP.STATUS_NO_FILE);
          // The finally block still runs on this return, so the total time is set and quit is
          // tried.
          return;
        }
      } else {
        String filter = ftpParams.getFilter();
        // A null filter becomes "*", so the first entry of the directory listing is taken.
        remoteFileName = getFileName(ftp, filter == null ? "*" : filter);
        FTPUtils.println(debug, "XrouteFTP - Remote after: *" + remoteFileName + "*");
        if (remoteFileName == null) {
          LOGGER.warn(MessageFormat.format(BUNDLE.getString("xroute_no_file_dir_filter"), MDC.getActionLabel(), filter));
          response.setStatus(XrouteFTP.STATUS_NO_FILE);
          return;
        }
      }
      FTPUtils.println(debug, "XrouteFTP - Local : *" + localFileName + "*");

      ftp.setTimeout(ftpParams.getTimeout());

      // The type is set here, after lookup, because checkFileName and getFileName switch to ASCII
      // for listing.
      if ("text".equalsIgnoreCase(ftpParams.getFilemode()))
        ftp.setASCIITransferType();
      else
        ftp.setBINARYTransferType();

      response.setStatus(XrouteFTP.STATUS_AFTER_SETTINGS);

      long startTime = System.currentTimeMillis();

      FTPFile file = ftp.get(localFileName, remoteFileName);

      long endTime = System.currentTimeMillis();

      // Covers only the get call; the total time is set separately in finally.
      file.setTransferTime(endTime - startTime);

      response.files.add(file);

      response.setStatus(XrouteFTP.STATUS_AFTER_TRANSFER);

      // A failing delete sets STATUS_ERROR, though the fetched file is already in response.files.
      if (ftpParams.isDeleteFlag())
        ftp.delete(remoteFileName);

      FTPUtils.println(debug, "successfully finished");

      response.setStatus(XrouteFTP.STATUS_OK);

    } catch (FTPException ftpe) {
      // Both catch blocks overwrite whatever progress status had been reached.
      response.exceptionList.add(ftpe.toString());
      response.setStatus(XrouteFTP.STATUS_ERROR);
    }

    catch (Exception e) {
      response.exceptionList.add(e.toString());
      response.setStatus(XrouteFTP.STATUS_ERROR);
    } finally {
      long totalEndTime = System.currentTimeMillis();
      response.setTotalTime(totalEndTime - totalStartTime);
      try {
        // ftp is null if the client constructor threw; the resulting exception is swallowed like
        // any quit failure.
        ftp.quit();
      } catch (Exception ee) {
      }
    }
  }

  /**
   * FTP Status
   *
   */
  public FTPResponse getResponse() {
    return response;
  }

  /**
   * FTP Status
   *
   */
  public int getStatus() {
    return response.getStatus();
  }

  /**
   * Überprüft, ob die Datei auf dem Server existiert
   *
   * @param ftpClient
   * @param targetFileName
   * @return Ist Datei vorhanden?
   * @throws FTPException Ging Prüfung schief?
   */
  @SuppressWarnings("unchecked")
  private boolean checkFileName(FTPClientCommons ftpClient, String targetFileName) throws FTPException {
    // A null client or name counts as absent instead of throwing.
    if (ftpClient == null || targetFileName == null)
      return false;

    try {
      ftpClient.setASCIITransferType();

      List<String> listings = ftpClient.listFiles(targetFileName);
      // The file exists when the listing for its name is non-empty.
      return !listings.isEmpty();
    } catch (Exception e) {
      // Every failure, including runtime ones, is rethrown as an FTPException, using an empty
      // string when there is no message.
      throw new FTPException(e.getMessage() == null ? "" : e.getMessage());
    }
  }

  /**
   * Sucht als Muster vorgegebenen Dateiname
   *
   * @param ftpClient
   * @param filter    Muster, auf den zutrifft
   * @return Name gefundenen Datei; oder null, wenn nicht vorhanden
   * @throws FTPException Ging Prüfung schief?
   */
  @SuppressWarnings("unchecked")
  private String getFileName(FTPClientCommons ftpClient, String filter) throws FTPException {
    try {
      List<String> listing;
      String token = null;

      ftpClient.setASCIITransferType();

      // For "*.csv;*.txt", "*.csv" is listed first and the first entry of the first non-empty
      // listing wins, so pattern order sets priority.
      StringTokenizer stk = new StringTokenizer(filter, ";");
      while (stk.hasMoreTokens()) {
        token = stk.nextToken();
        listing = ftpClient.listFiles(token);
        if (listing.iterator().hasNext())
          return listing.iterator().next();
      }
      // Null when no pattern matched, or when the filter holds only separators.
      return null;
    } catch (Exception e) {
      throw new FTPException(e.getMessage() == null ? "" : e.getMessage());
    }
  }
}
