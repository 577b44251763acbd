/*
 * SFTP variant of TransferType. initializeConnection takes the shared SSHFTPClient, authenticated
 * by ClientConnections during connect, and List changes into the configured path before reading
 * its details.
 */
package de.lanritro.integration.adapter.ftpadapter;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

import de.lanritro.integration.adapter.core.AdapterExecutionException;

import java.io.IOException;
import java.text.ParseException;

public class SFTP extends TransferType<SSHFTPClient> {

  public SFTP(ConfigurationBean confBean) {

    super(confBean, new SSHFTPClient());
  }

  @Override
  protected void initializeConnection() {

    try {
      // The cast matches because the bean's protocol is SFTP, for which createClient builds an
      // SSHFTPClient. The connect mode is passed but that branch does not use it.
      client =
          (SSHFTPClient) ClientConnections.INSTANCE.getClient(confBean.getHost(), confBean.getPort(),
            confBean.getUser(), confBean.getPassword(), confBean.getProtocol(), confBean.getConnectionMode(),
            confBean.getHostValidation(), confBean.getHostValidationFile());
    } catch (IOException | FTPException e) {
      throw new AdapterExecutionException("Could not establish connection: " + e.getMessage());
    }
  }

  @Override
  protected FTPFile[] getFilesForList() {

    try {
      // The new working directory stays on the cached client, which later callers with the same
      // settings reuse; the listing then reads ".".
      client.chdir(this.confBean.getPath());

      return client.dirDetails(".");
    } catch (IOException | FTPException | ParseException e) {
      throw new AdapterExecutionException(
        "There was an error trying to execute the 'List' Operation: " + e.getMessage());
    }
  }
}
