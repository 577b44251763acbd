/*
 * Base class for the FTP adapter's commands. Subclasses implement execute on a parameter map,
 * build a servlet URL from FTPparameters and record their outcome in status. The logging helpers
 * look up a bundle text and fill in its placeholders. The error variants also set status to
 * STATUS_ERROR, so getStatus reflects any error that was logged.
 */
package de.lanritro.integration.adapter.ftp.commands;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.XrouteFTP;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.Keywords;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;

import org.slf4j.Logger;

@Copyright("Copyright by Example Corp. All rights reserved.")
public abstract class Command {
  /**
   * Private and assigned nowhere else, so every URL built here carries debug=false and old=false.
   */
  private boolean debug = false;
  private boolean old = false;
  protected int status = XrouteFTP.STATUS_OK;
  protected final ResourceBundle bundle;
  protected final Logger logger;

  protected Command(Logger logger, ResourceBundle bundle) {
    this.logger = logger;
    this.bundle = bundle;
  }

  /**
   * Executes this command.
   *
   * @param params The parameters for the command.
   * @return An X4Document, or null.
   */
  public abstract X4Document execute(Map<String, Object> params);

  /**
   * Builds a GET URL for servletPath under the web container URL and instance name. Only
   * localFileName is URL-encoded, and remoteFile is left out when it is null. All other values are
   * appended as they are, so a null renameFileID appears as "renameFileID=null". newDirName
   * repeats the remote file name.
   */
  protected String buildFtpUrlForServlet(FTPparameters ftpParams, final int startNr, final String servletPath, final String localFileName, final String renameFileID) {
    String strUrl;

    strUrl = ftpParams.getWebContainerURL() + "/" + Keywords.INSTANCENAME +
        servletPath +
        "?host=" + ftpParams.getHost() +
        "&port=" + ftpParams.getPort() +
        "&login=" + ftpParams.getLogin() +
        "&password=" + ftpParams.getPassword() +
        "&dir=" + ftpParams.getDir() +
        "&mode=" + ftpParams.getMode() +
        "&timeout=" + ftpParams.getTimeout() +
        (localFileName == null ? "" : "&localFileName=" + encode(localFileName)) +
        (ftpParams.getRemoteFileName() == null ? "" : "&remoteFile=" + ftpParams.getRemoteFileName()) +
        "&renameFileID=" + renameFileID +
        "&filter=" + ftpParams.getFilter() +
        "&newDirName=" + ftpParams.getRemoteFileName() +
        "&debug=" + debug +
        "&old=" + old +
        "&trialNr=" + startNr +
        "&filemode=" + ftpParams.getFilemode() +
        "&time_delay=" + ftpParams.getTimeDelay() +
        "&max=" + ftpParams.getMax() +
        "&delete=" + ftpParams.isDeleteFlag() +
        "&localDir=" + ftpParams.getLocalDir() +
        "&append=" + ftpParams.isAppend();

    return strUrl;
  }

  public String encode(String url) {
    try {
      // Form encoding in UTF-8, so "a b.txt" becomes "a+b.txt"; if the encoding were unavailable,
      // the input is returned unchanged.
      return URLEncoder.encode(url, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      logger.error(e.getMessage(), e);
      return url;
    }
  }

  public int getStatus() {
    return status;
  }

  /**
   * Warnings leave status untouched; MessageFormat fills the bundle text's {0}, {1} placeholders
   * from parameters.
   */
  protected void logWarn(String bundleKey, Object... parameters) {
    logger.warn(MessageFormat.format(bundle.getString(bundleKey), parameters));
  }

  protected void logWarn(Exception e, String bundleKey, Object... parameters) {
    logger.warn(MessageFormat.format(bundle.getString(bundleKey), parameters), e);
  }

  protected void logError(String bundleKey, Object... parameters) {
    logger.error(MessageFormat.format(bundle.getString(bundleKey), parameters));
    status = XrouteFTP.STATUS_ERROR;
  }

  protected void logError(Exception e, String bundleKey, Object... parameters) {
    logger.error(MessageFormat.format(bundle.getString(bundleKey), parameters), e);
    status = XrouteFTP.STATUS_ERROR;
  }
}
