package de.lanritro.integration.adapter.ftpadapter;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.shared.adapters.WildCardFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * This class provides the methods for the different functionality of the FTP
 * Adapter. It is the base class for all different transfer types. It provides
 * fundamental comparable methods.
 *
 * @param <T> The implementation of the FTPClientInterface.
 */
abstract class TransferType<T extends FTPClientInterface> {

  protected static final String LIST = "List";
  protected static final String SEND = "Send File";
  protected static final String APPEND = "Append File";
  protected static final String RECEIVE = "Receive File";
  protected static final String DELETE = "Delete File";
  protected static final String MOVE = "Move";
  protected static final String CREATE_FOLDER = "Create Folder";
  protected static final String DELETE_FOLDER = "Delete Folder";
  protected static final String ERROR_MSG_PART1 = "There was an error trying to execute the '";
  protected static final String ERROR_MSG_PART2 = "' Operation: ";
  protected static final String ERROR_INIT_CONNECTION = "Could not establish connection: ";
  protected static final String ERROR_END_CONNECTION = "Could not end connection: ";
  /**
   * Carriage return byte 0x0d, matched on its own when detecting line endings.
   */
  protected static final short WINDOWS_NEWLINE = 0x0d;
  protected static final String WINDOWS_NEWLINE_STRING = "\r\n";
  /**
   * Line feed byte 0x0a.
   */
  protected static final short UNIX_NEWLINE = 0x0a;
  protected static final String UNIX_NEWLINE_STRING = "\n";
  
  /**
   * One filter instance is shared by all listing calls of this object.
   */
  protected final WildCardFilter filter = new WildCardFilter();
  protected final ConfigurationBean confBean;
  /**
   * Not final, so subclasses may replace the client after construction.
   */
  protected T client;
  
  protected TransferType(final ConfigurationBean confBean, final T client) {
    this.confBean = confBean;
    this.client = client;
  }
  
  /**
   * List entries of the provided server.
   *
   * @return An EntriesListWrapper including all wanted entries of the provided
   *         FTP Server.
   */
  protected EntriesListWrapper doList() {
    // Each operation opens its connection first; subclasses decide transfer mode and connect
    // inside initializeConnection. None of the do methods ends the connection.
    initializeConnection();
    List<EntryElement> results = executeList();
    return new EntriesListWrapper(results);
  }
  
  /**
   * Query the entries of the provided FTP Server.
   *
   * @return A list including the wanted entries of the provided FTP Server.
   */
  protected List<EntryElement> executeList() {
    FTPFile[] files = getFilesForList();
    return getEntries(files);
  }
  
  /**
   * Send a file to a FTP Server.
   *
   * @param input The X4Document to send up.
   * @return The input X4Document.
   */
  protected X4Document doSend(final X4Document input) {
    initializeConnection();
    executeSend(input);
    return input;
  }
  
  /**
   * Send a file to a FTP Server.
   *
   * @param input The X4Document to send up.
   */
  protected void executeSend(final X4Document input) {
    try {
      // Uploads the whole document to the configured path, replacing any existing file there.
      client.put(input.getAsByteArray(), confBean.getPath());
    } catch (IOException | FTPException e) {
      // Every operation wraps library failures the same way, giving "There was an error trying to
      // execute the '<operation>' Operation: <cause>".
      throw new AdapterExecutionException(ERROR_MSG_PART1 + SEND + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Append data to file on FTP server.
   *
   * @param input The X4Document to send up.
   * @return The input X4Document.
   */
  protected X4Document doAppend(final X4Document input) {
    initializeConnection();
    executeAppend(input.getAsByteArray());
    return input;
  }
  
  /**
   * Append data to file on FTP server. The newLine character can be chosen with
   * the NewLineFormat property in the configuration.
   *
   * @param input The X4Document to send up as byte[].
   */
  protected void executeAppend(final byte[] input) {
    try {
      // The separator is skipped when NONE is chosen or the remote file already ends in CR or LF,
      // so repeated appends never stack blank lines. Checking costs a full download of the
      // existing file before every append.
      if (confBean.getNewLineFormat() == ConfigurationBean.NewLineFormat.NONE || hasNewLineAtFileEnd()) {
        // The third argument true requests append mode, so existing content on the server is kept.
        client.put(input, confBean.getPath(), true);
      } else {
        client.put(getInputWithNewLine(input), confBean.getPath(), true);
      }
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_MSG_PART1 + APPEND + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Check if the existing file on the FTP Server already ends with a newLine
   * character.
   *
   * @return Boolean if the file ends with a newLine character.
   */
  protected boolean hasNewLineAtFileEnd() {
    try {
      byte fileContent[] = client.exists(confBean.getPath()) ? client.get(confBean.getPath()) : null;
      // An empty file needs no separating newLine
      if (fileContent == null || fileContent.length == 0) {
        // A missing or empty remote file reports true so the first append writes the input without
        // a leading newline.
        return true;
      }
      // Only the final byte is inspected, so a file ending in CRLF matches on its LF and one
      // ending in a lone CR also counts as terminated.
      byte readByte = fileContent[fileContent.length - 1];
      if (readByte == UNIX_NEWLINE || readByte == WINDOWS_NEWLINE) {
        return true;
      }
      return false;
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException("There was a problem trying to find an existing new line: " + e.getMessage());
    }
  }
  
  /**
   * Download files from FTP Server.
   *
   * @return an X4Document including the data from the downloaded File.
   */
  protected X4Document doReceive() {
    initializeConnection();
    return executeReceive();
  }
  
  /**
   * Download files from FTP Server.
   *
   * @return an X4Document including the data from the downloaded File.
   */
  protected X4Document executeReceive() {
    try {
      // The full remote file is read into memory before the document is built; both extra factory
      // arguments are passed as null.
      return X4DocumentFactory.createX4Document(client.get(confBean.getPath()), null, null);
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_MSG_PART1 + RECEIVE + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Delete file from FTP Server.
   *
   * @param input The input X4Document.
   * @return The input X4Document.
   */
  protected X4Document doDelete(final X4Document input) {
    initializeConnection();
    executeDelete();
    return input;
  }
  
  /**
   * Delete file from FTP Server.
   */
  protected void executeDelete() {
    try {
      client.delete(confBean.getPath());
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_MSG_PART1 + DELETE + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Move files and folders on the FTP Server.
   *
   * @param input The input X4Document.
   * @return The input X4Document.
   */
  protected X4Document doMove(final X4Document input) {
    initializeConnection();
    executeMove();
    return input;
  }
  
  /**
   * Move files and folders on the FTP Server.
   */
  protected void executeMove() {
    try {
      // Rename serves as the move, taking the source path and the configured target path.
      client.rename(confBean.getPath(), confBean.getTargetPath());
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_MSG_PART1 + MOVE + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Create Folder on FTP Server.
   *
   * @param input The input X4Document.
   * @return The input X4Document.
   */
  protected X4Document doCreateFolder(final X4Document input) {
    initializeConnection();
    executeCreateFolder();
    return input;
  }
  
  /**
   * Create Folder on FTP Server.
   */
  protected void executeCreateFolder() {
    try {
      client.mkdir(confBean.getPath());
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_MSG_PART1 + CREATE_FOLDER + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Delete empty folder on FTP Server.
   *
   * @param input The input X4Document.
   * @return The input X4Document.
   */
  protected X4Document doDeleteFolder(final X4Document input) {
    initializeConnection();
    executeDeleteFolder();
    return input;
  }
  
  /**
   * Delete empty folder on FTP Server.
   */
  protected void executeDeleteFolder() {
    try {
      // Folder deletion targets an empty folder only, per the method contract.
      client.rmdir(confBean.getPath());
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_MSG_PART1 + DELETE_FOLDER + ERROR_MSG_PART2 + e.getMessage());
    }
  }
  
  /**
   * Initialize transfer mode and start the connection.
   */
  protected abstract void initializeConnection();
  
  /**
   * Start the connection to the FTP Server.
   */
  protected void startConnection() {
    try {
      client.connect();
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_INIT_CONNECTION + e.getMessage());
    }
  }
  
  /**
   * End the connection to the FTP Server.
   */
  protected void endConnection() {
    try {
      // Sends QUIT to end the session; failures surface as an adapter exception just like
      // connection failures.
      client.quit();
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException(ERROR_END_CONNECTION + e.getMessage());
    }
  }
  
  protected abstract FTPFile[] getFilesForList();
  
  /**
   * This method takes a set of FTPFiles and wraps the wanted ones into
   * EntryElements.
   *
   * @param files
   * A set of FTPFiles received from the FTP Server.
   * @return A List including the wanted files and directories.
   */
  protected List<EntryElement> getEntries(final FTPFile[] files) {
    List<EntryElement> results = new ArrayList<EntryElement>();
    
    // Every entry is tested independently; the result keeps the server's order and may be empty,
    // but a null array fails here.
    for (FTPFile file : files) {
      if (isWantedFileOrFolder(file)) {
        results.add(getFileOrDirectoryWithMetaData(file));
      }
    }
    return results;
  }
  
  /**
   * This method wraps a File object into an EntryElement with added
   * metadata.
   *
   * @param file
   * The File to be wrapped.
   * @return The EntryElement including the metadata.
   */
  protected EntryElement getFileOrDirectoryWithMetaData(final FTPFile file) {
    return new EntryElement(file.getName(), file.isDir(), file.created(), file.lastModified());
  }
  
  /**
   * This method determines if the found entry should be added to the results.
   * It filters out all files and folders which does not match the wildcard
   * conditions and also '.' and '..'.
   *
   * @param file
   * The file which is to be proofed.
   * @return Boolean if the file should be added to the result set.
   */
  protected boolean isWantedFileOrFolder(final FTPFile file) {
    // '.' and '..' are dropped before the wildcard test so directory self and parent links never
    // appear in the result even with a match-all filter.
    return !file.getName().equals(".") && !file.getName().equals("..") && filter
            .isIncludedInFilter(file.getName(), confBean.getNameFilter());
  }
  
  /**
   * Puts a newLine in front of the input, depending on the chosen
   * NewLineFormat. When Windows or UNIX Format was chosen, the CRLF/LF will be
   * used. When Auto is chosen the input will be analyzed using the
   * appendInputAfterAutoNewLine method.
   *
   * @param input
   * The input where the newLine will be added.
   * @return The input with the newLine in front of it.
   */
  protected byte[] getInputWithNewLine(final byte[] input) {
    switch (confBean.getNewLineFormat()) {
      case AUTO:
        return appendInputAfterAutoNewLine(input);
      case WINDOWS:
        // String.getBytes uses the platform charset; CR and LF encode to single bytes in
        // ASCII-compatible charsets.
        return appendInputAfterNewLine(input, WINDOWS_NEWLINE_STRING.getBytes());
      case UNIX:
        return appendInputAfterNewLine(input, UNIX_NEWLINE_STRING.getBytes());
      // NONE reaches this branch, returning the input unchanged; executeAppend never sends NONE
      // here, but direct callers may.
      default:
        return input;
    }
  }
  
  /**
   * This method determines the newLine format from the first CR or LF found in
   * the input, falling back to the line separator of the system on which the
   * program is executed, and puts that newLine in front of the input.
   *
   * @param input
   * The existing data.
   * @return The input data including the identified newLine String.
   */
  protected byte[] appendInputAfterAutoNewLine(final byte[] input) {
    // The first CR or LF in the input decides the format: input "a\r\nb" yields CRLF, input "a\nb"
    // yields LF. A CR is taken as Windows even when no LF follows it.
    for (byte value : input) {
      if (value == WINDOWS_NEWLINE) {
        return appendInputAfterNewLine(input, WINDOWS_NEWLINE_STRING.getBytes());
      }
      if (value == UNIX_NEWLINE) {
        return appendInputAfterNewLine(input, UNIX_NEWLINE_STRING.getBytes());
      }
    }
    // Input with no CR or LF, including an empty array, gets the separator of the machine running
    // the adapter, so results differ between hosts.
    return appendInputAfterNewLine(input, System.lineSeparator().getBytes());
  }
  
  /**
   * This method puts a newLine string in front of the existing input.
   *
   * @param input
   * The input which should follow the newLine.
   * @param newLineFormat
   * The newLine which should be put in front.
   * @return The input with the newLine.
   */
  protected byte[] appendInputAfterNewLine(final byte[] input, final byte[] newLineFormat) {
    // The newline is placed before the input, not after it, because it separates the new data from
    // the previous last line of the remote file. Example: LF plus "abc" gives the four bytes
    // "\nabc".
    return ArrayUtils.addAll(newLineFormat, input);
  }
}
