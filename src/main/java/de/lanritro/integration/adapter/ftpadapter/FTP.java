/*
 * Plain FTP variant of TransferType. initializeConnection assigns the shared, already logged-in
 * FTPClient from ClientConnections to the client field, and List reads the details of the
 * configured path.
 */
package de.lanritro.integration.adapter.ftpadapter;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.IOException;
import java.text.ParseException;

public class FTP extends TransferType<FTPClient> {

  public FTP(ConfigurationBean confBean) {

    super(confBean, new FTPClient());
  }

  @Override
  protected void initializeConnection() {

    try {
      // The cast holds because the key's protocol comes from the same bean that made
      // FileTransferAdapter choose this class, so createClient built an FTPClient. A connection
      // failure becomes an AdapterExecutionException that carries only the message.
      client = (FTPClient) ClientConnections.INSTANCE.getClient(confBean.getHost(), confBean.getPort(),
        confBean.getUser(), confBean.getPassword(), confBean.getProtocol(), confBean.getConnectionMode(),
        confBean.getHostValidation(), confBean.getHostValidationFile());
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException("Could not establish connection: " + e.getMessage());
    }
  }

  @Override
  protected FTPFile[] getFilesForList() {

    try {
      // Lists the path directly without changing directory, unlike FTPS and SFTP.
      return client.dirDetails(this.confBean.getPath());
    } catch (IOException | FTPException | ParseException e) {
      throw new AdapterExecutionException(
          "There was an error trying to execute the 'List' Operation: " + e.getMessage());
    }
  }
}
