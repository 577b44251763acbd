/*
 * Wraps one Apache Commons Net FTPClient that connects as soon as it is constructed, and turns
 * false results and unexpected reply codes into FTPException. Callers then log in, choose active
 * or passive mode and transfer type, and finish with quit, which logs out and disconnects. Uploads
 * and downloads open a data stream, copy it with StreamUtil and close it. When the server sent a
 * 1xx reply they then complete the pending command, and only after that check the last reply code.
 * The nested listener logs every command and reply.
 */
package de.lanritro.integration.adapter.ftp.client;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.ftp.common.FTPFile;
import de.lanritro.integration.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class FTPClientCommons {
  private FTPClient ftpClient = new FTPClient();

  @Copyright("Copyright by Example Corp. All rights reserved.")
  public static final class ProtocolCommandListener implements org.apache.commons.net.ProtocolCommandListener {
    private static Logger logger = LoggerFactory.getLogger("de.lanritro.integration.adapter.ftp.ProtocolCommandListener");
    // commands whose arguments must not appear in the log
    private static final Set<String> HIDE_SET;

    static {
      Set<String> temp = new HashSet<String>();
      temp.add("PASS");
      HIDE_SET = Collections.unmodifiableSet(temp);
    }

    public void protocolReplyReceived(ProtocolCommandEvent event) {
      if (logger.isInfoEnabled()) {
        // %1$3d pads the code to three characters, so a 226 reply logs as "REPLY: [226] ..."
        // followed by the server's text.
        logger.info(String.format("REPLY: [%1$3d] %2$s", event.getReplyCode(), event.getMessage()));
      }
    }

    public void protocolCommandSent(ProtocolCommandEvent event) {
      if (logger.isInfoEnabled()) {
        String format;

        // For PASS only the command name is logged; String.format ignores the unused message
        // argument, so the password text never reaches the log.
        if (HIDE_SET.contains(event.getCommand())) {
          format = "COMMAND: [%1$s]";
        } else {
          format = "COMMAND: [%1$s] %2$s";
        }

        logger.info(String.format(format, event.getCommand(), event.getMessage()));
      }
    }
  }

  /**
   * The listener is added before connect so that the server's greeting reply is logged too.
   */
  public FTPClientCommons(String host, int port, boolean debug) throws IOException {
    ftpClient.addProtocolCommandListener(new ProtocolCommandListener());
    ftpClient.connect(host, port);
  }

  public void setTimeout(int millis) throws SocketException {
    ftpClient.setSoTimeout(millis);
  }

  public void setACTIVEConnectMode() {
    ftpClient.enterLocalActiveMode();
  }

  public void setPASSIVEConnectMode() {
    ftpClient.enterLocalPassiveMode();
  }

  public void login(String login, String password) throws IOException, FTPException {
    if (!ftpClient.login(login, password))
      throw new FTPException("login not successfull");
  }

  public void put(String localPath, String remoteFile) throws IOException, FTPException {
    put(localPath, remoteFile, false);
  }

  public void put(String localPath, String remoteFile, boolean append) throws IOException, FTPException {
    // Resources are closed before the finally block runs, so the data connection is shut and the
    // server can send its completion reply before completePendingCommand reads it.
    try (InputStream in = new BufferedInputStream(new FileInputStream(localPath)); OutputStream out = new BufferedOutputStream(makeTargetStreamForPut(remoteFile, append))) {
      StreamUtil.streamCopy(in, out);
    } finally {
      // A 1xx reply means the transfer is still pending; completePendingCommand reads the final
      // reply, and a failure there is only printed, leaving the check below to raise it.
      if (FTPReply.isPositivePreliminary(ftpClient.getReplyCode()) && !ftpClient.completePendingCommand())
        System.err.println("File transfer failed.");
    }

    // Checks the last reply code: after a normal upload it is 226, which passes, while a 550
    // throws an FTPException carrying 550.
    validateReply(ftpClient, "125", "150", "200", "226", "250");
  }

  /**
   * When append is set, appendFileStream sends APPE; otherwise storeFileStream sends STOR.
   */
  private OutputStream makeTargetStreamForPut(String remoteFile, boolean append) throws IOException {
    if (append) {
      return ftpClient.appendFileStream(remoteFile);
    }
    return ftpClient.storeFileStream(remoteFile);
  }

  /**
   * Returns the name, size and timestamp from the first LIST entry for remoteFile, read before
   * RETR; the local file is truncated, not appended to.
   */
  public FTPFile get(String localPath, String remoteFile) throws IOException, FTPException {
    FTPFile file = null;

    try {
      org.apache.commons.net.ftp.FTPFile ftpFile = ftpClient.listFiles(remoteFile)[0];
      file = new FTPFile(ftpFile.getName(), ftpFile.getSize(), ftpFile.getTimestamp().getTime());

      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localPath, false)); InputStream in = new BufferedInputStream(ftpClient.retrieveFileStream(remoteFile))) {
        StreamUtil.streamCopy(in, out);
      }
    } finally {
      if (FTPReply.isPositivePreliminary(ftpClient.getReplyCode()) && !ftpClient.completePendingCommand())
        System.err.println("File transfer failed.");
    }

    validateReply(ftpClient, "125", "150", "200", "226", "250");
    return file;
  }

  public void setASCIITransferType() throws IOException {
    ftpClient.setFileType(FTP.ASCII_FILE_TYPE);
  }

  public void setBINARYTransferType() throws IOException {
    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
  }

  public void delete(String remoteFile) throws IOException, FTPException {
    if (!ftpClient.deleteFile(remoteFile))
      throw new FTPException("delete not successfull");
  }

  /**
   * RNFR normally answers 350 and RNTO 250, and both checks accept 200, 250 and 350. A failure is
   * rethrown with its code in the message, e.g. "Rename not successfull (550). 550".
   */
  public void rename(String from, String to) throws IOException, FTPException {
    try {
      ftpClient.getReplyCode();
      ftpClient.rnfr(from);
      validateReply(ftpClient, "200", "250", "350");
      ftpClient.rnto(to);
      validateReply(ftpClient, "200", "250", "350");
    } catch (FTPException e) {
      //print out the real reply code
      throw new FTPException("Rename not successfull (" + e.getReplyCode() + "). " + e.getMessage());
    }
  }

  public void rmdir(String dir) throws IOException, FTPException {
    // removeDirectory returns false on a negative reply; the fallback sends RMD again so that
    // validateReply throws with the real reply code instead of a plain message.
    if (!ftpClient.removeDirectory(dir)) {
      // fall back to the raw RMD command
      ftpClient.rmd(dir);
      validateReply(ftpClient, "200", "250", "350");
    }
  }

  public void mkdir(String dir) throws IOException, FTPException {
    if (!ftpClient.makeDirectory(dir))
      throw new FTPException("mkdir not successfull");
  }

  public void chdir(String dir) throws IOException, FTPException {
    if (!ftpClient.changeWorkingDirectory(dir))
      throw new FTPException("cwd not successfull");
  }

  /**
   * disconnect runs in finally, so the socket is closed even when QUIT fails.
   */
  public void quit() throws IOException {
    try {
      ftpClient.logout();
    } finally {
      ftpClient.disconnect();
    }
  }

  /**
   * Keeps only directory entries. The filter "*" lists the working directory with no argument; any
   * other value is passed to LIST as its path argument. Null entries are skipped.
   */
  public List<String> listDir(String filter) throws IOException {
    List<String> list = new ArrayList<>();
    org.apache.commons.net.ftp.FTPFile[] files;

    if ("*".equals(filter)) {
      files = ftpClient.listFiles();
    } else {
      files = ftpClient.listFiles(filter);
    }

    if (files != null) {
      for (org.apache.commons.net.ftp.FTPFile file : files) {
        if (file != null) {
          if (file.isDirectory()) {
            list.add(file.getName());
          }
        }
      }
    }

    return list;
  }

  public List<String> listFiles(String filter) throws IOException {
    List<String> list = new ArrayList<>();
    org.apache.commons.net.ftp.FTPFile[] files;

    if ("*".equals(filter)) {
      files = ftpClient.listFiles();
    } else {
      files = ftpClient.listFiles(filter);
    }

    if (files != null) {
      for (org.apache.commons.net.ftp.FTPFile file : files) {
        if (file != null) {
          if (file.isFile()) {
            list.add(file.getName());
          }
        }
      }
    }

    return list;
  }

  /**
   * Uses NLST, so names come back without a type check; a null array from the client yields an
   * empty list.
   */
  public List<String> listNames(String filter) throws IOException {
    List<String> list = new ArrayList<>();
    String[] files;

    if ("*".equals(filter)) {
      files = ftpClient.listNames();
    } else {
      files = ftpClient.listNames(filter);
    }

    if (files != null) {
      for (String file : files) {
        if (file != null) {
          list.add(file);
        }
      }
    }

    return list;
  }

  /**
   * Compares the first three characters with each expected code: "550" against {"200","250","350"}
   * finds no hit and throws FTPException("550", "550"), whose reply code parses to 550.
   */
  private void validateReply(String reply, String... expectedReplyCodes) throws FTPException {
    String replyCode = reply.substring(0, 3);
    boolean hit = false;

    for (String expectedReplyCode : expectedReplyCodes) {
      if (replyCode.equals(expectedReplyCode)) {
        hit = true;
        break;
      }
    }

    if (!hit)
      throw new FTPException(reply, replyCode);
  }

  private void validateReply(FTPClient client, String... expectedReplyCodes) throws FTPException {
    validateReply(String.valueOf(client.getReplyCode()), expectedReplyCodes);
  }
}
