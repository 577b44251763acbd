package de.lanritro.integration.adapter.ftp;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.adapter.ftp.client.FTPClientCommons;
import de.lanritro.integration.adapter.ftp.client.FTPException;
import de.lanritro.integration.adapter.ftp.client.FTPUtils;
import de.lanritro.integration.adapter.ftp.commands.FTPparameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class sends files to the FTP server
 *
 */
@Copyright("Copyright by Example Vendor. All rights reserved.")
public class FTPsendThread extends Thread {

  /**
   * OK: All successful
   */
  private static final int STATUS_OK = 1;

  /**
   * ERROR: Exception happened during run
   */
  private static final int STATUS_ERROR = -1;

  /**
   * Before starting the thread
   */
  private static final int STATUS_BEFORE_STARTING = 9;

  /**
   * After connect successful
   */
  private static final int STATUS_AFTER_CONNECT = 8;

  /**
   * After login successful
   */
  private static final int STATUS_AFTER_LOGIN = 7;

  /**
   * After settings successful
   */
  private static final int STATUS_AFTER_SETTINGS = 6;

  /**
   * After rename successful
   */
  private static final int STATUS_AFTER_RENAME = 4;

  /**
   * After quit successful
   */
  private static final int STATUS_AFTER_QUIT = 3;

  private static Logger logger = LoggerFactory.getLogger(FTPsendThread.class);

  private FTPClientCommons ftp = null;

  /**
   * Status counts down as run() progresses: 9 before start, 8 connected, 7 logged in, 6 settings
   * done, 4 after all files, 3 after quit, then 1 on success or -1 on any exception.
   */
  private int status = STATUS_BEFORE_STARTING;

  private String statusMessage = "";

  private String localFileName = null;

  private String renameFileID = null;

  private boolean debug = true;

  private List<String> statusMessages = null;

  protected long totalStartTime = 0;
  protected long totalEndTime = 0;

  private FTPparameters ftpParams;

  /**
   * Constructor
   *
   */
  public FTPsendThread(String threadName, FTPparameters ftpParams, String localFileName, String renameFileID, boolean debug) {
    super(threadName);
    status = STATUS_BEFORE_STARTING;
    statusMessage = "";
    statusMessages = new ArrayList<>();
    this.localFileName = localFileName;
    this.renameFileID = renameFileID;
    this.debug = debug;
    this.ftpParams = ftpParams;
    setName("X4_Ftp_Send " + ftpParams.getHost() + ":" + ftpParams.getPort());
  }

  /**
   * Thread run
   *
   */
  @Override
  public void run() {
    try {
      totalStartTime = System.currentTimeMillis();

      ftp = new FTPClientCommons(ftpParams.getHost(), ftpParams.getPort(), debug);

      status = STATUS_AFTER_CONNECT;

      ftp.login(ftpParams.getLogin(), ftpParams.getPassword());

      status = STATUS_AFTER_LOGIN;

      if (ftpParams.getMode().equalsIgnoreCase("ACTIVE"))
        ftp.setACTIVEConnectMode();
      else
        ftp.setPASSIVEConnectMode();

      ftp.chdir(ftpParams.getDir());

      ftp.setTimeout(ftpParams.getTimeout());

      if ("text".equalsIgnoreCase(ftpParams.getFilemode()))
        ftp.setASCIITransferType();
      else
        ftp.setBINARYTransferType();

      status = STATUS_AFTER_SETTINGS;

      /**
       * Each two elements are connected in the two string tokenizers (first file with first element in the
       * renameFileList). Example: localFile: "file1; file2" renameFile: "file1; file2"
       */
      StringTokenizer docNames = null;
      // Rename targets are paired by position with the local files; when there are fewer targets,
      // the local file's own name is used.
      if (renameFileID != null && !renameFileID.equals(""))
        docNames = new StringTokenizer(renameFileID, ";");

      StringTokenizer localFileNames = null;
      if (localFileName != null && !localFileName.equals(""))
        localFileNames = new StringTokenizer(localFileName, ";");

      String localFile = "";
      String documentname = "";

      int fileNumber = 0;
      if (localFileNames != null) {
        while (localFileNames.hasMoreTokens()) {
          localFile = localFileNames.nextToken();
          // Only the temporary files that the send command wrote are sent
          if (!FTPmultireceiveThread.isInsideLocalDir(String.valueOf(XrouteFTP.getTmpDir()), localFile))
            throw new FTPException("Invalid local file name: " + localFile);

          long fileSize = new File(localFile).length();

          statusMessages.add("transferedFileSize:" + fileSize);

          fileNumber++;
          if (docNames != null && docNames.hasMoreTokens())
            documentname = docNames.nextToken();
          else
            documentname = new File(localFile).getName();

          // Each upload goes to a temporary name built from the local name, trial number and a
          // 1-based counter, for example "a.xml" with trial 2 and the first file gives
          // "a.xml21.tmp". It is renamed to the final name only after the put succeeds.
          String remoteFileName = new File(localFile).getName() + ftpParams.getTrialNr() + fileNumber + ".tmp";

          /**
           * In append mode an existing resource on the server is renamed to the temporary name, so the upload is
           * appended to it. If this part throws an exception, the transfer fails and the resource stays
           */
          if (ftpParams.isAppend()) {
            ftp.setASCIITransferType();

            List listings = ftp.listFiles(documentname);

            if (listings != null && !listings.isEmpty()) {
              // The transfer type is restored after the ASCII listing, before rename and put.
              if ("text".equalsIgnoreCase(ftpParams.getFilemode()))
                ftp.setASCIITransferType();
              else
                ftp.setBINARYTransferType();

              ftp.rename(documentname, remoteFileName);
            }
          }

          // This is set again because the append branch may have left the client in ASCII mode.
          if ("text".equalsIgnoreCase(ftpParams.getFilemode()))
            ftp.setASCIITransferType();
          else
            ftp.setBINARYTransferType();

          long startTime = System.currentTimeMillis();
          ftp.put(localFile, remoteFileName, ftpParams.isAppend());

          ftp.setASCIITransferType();

          // An existing target is removed before the final rename so that rename does not collide.
          // In append mode its content was already moved to the temporary file.
          try {
            List<String> listings = ftp.listFiles(documentname);
            if (listings != null && !listings.isEmpty())
              ftp.delete(documentname);
          } catch (Exception e) {
          }

          if ("text".equalsIgnoreCase(ftpParams.getFilemode()))
            ftp.setASCIITransferType();
          else
            ftp.setBINARYTransferType();

          ftp.rename(remoteFileName, documentname);

          long endTime = System.currentTimeMillis();

          // totalEndTime moves forward after each file, so on success it marks the end of the last
          // transfer.
          totalEndTime = endTime;
          statusMessages.add("transferConnectionTime:" + (endTime - startTime));
        }
      }
      // Status 4 is also reached when no local file names were given, in which case nothing is
      // transferred.
      status = STATUS_AFTER_RENAME;
      // A failed quit is ignored, so the transfer still counts as successful.
      try {
        ftp.quit();
      } catch (Exception ee) {
      }
      status = STATUS_AFTER_QUIT;

    } catch (FTPException ftpe) {

      status = STATUS_ERROR;
      statusMessage = ftpe.toString();

      FTPUtils.println(debug, ftpe.toString());
      logger.debug(ftpe.getMessage(), ftpe);

      // The end time is stamped before quit, so it is recorded even if quit fails. If the
      // constructor threw, ftp is null and quit fails silently.
      try {
        totalEndTime = System.currentTimeMillis();
        ftp.quit();
      } catch (Exception ee) {
      }

    }

    catch (Exception e) {
      status = STATUS_ERROR;
      statusMessage = e.toString();

      FTPUtils.println(debug, e.toString());
      logger.debug(e.getMessage(), e);

      try {
        totalEndTime = System.currentTimeMillis();
        ftp.quit();
      } catch (Exception ee) {
      }

    } // catch(Exception)

    // Only a run that reached status 3 without an exception is turned into 1.
    if (status == STATUS_AFTER_QUIT) {
      status = STATUS_OK;
      FTPUtils.println(debug, "successfully finished");
    }

  }

  /**
   * status
   *
   * @return int status value pointing to the place of last progress in run()
   */
  public int getStatus() {
    return status;
  }

  /**
   * status message
   *
   * @return statusMessage in case of exception
   */
  public String getStatusMsg() {
    return statusMessage;
  }

  /**
   * status messages
   *
   * @return file sizes and transfer times collected during run()
   */
  public String[] getStatusMsgList() {
    // Entries alternate per file: "transferedFileSize:<bytes>", then "transferConnectionTime:<ms>"
    // once that file's put and rename have finished.
    return statusMessages.toArray(new String[statusMessages.size()]);
  }

}
