/*
 * Opens an SFTP connection for the transfer adapter through an SSHFTPClient and closes it again.
 * open creates the client, applies shared settings, chooses key-file or password authentication,
 * optionally loads a known-hosts file, sets host validation and connects. The client is kept in a
 * field so that close can quit it, so open must run before close. Login needs no separate step
 * because authentication happens during connect.
 */
package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

import de.lanritro.integration.adapter.transferadapter.TransferAdapter;

import java.io.IOException;

import org.slf4j.Logger;

public class SftpAccess implements Access<SSHFTPClient> {
    SSHFTPClient client;

    @Override
    public String rootElementName() {
        return "sftp";
    }

    @Override
    public boolean shouldReconnectForMdelete() {
        return false;
    }

    @Override
    public void login(TransferAdapter.Configuration configuration) throws IOException, FTPException {
        // nothing to do. connection is already authenticated.
    }

    @Override
    public void close() throws IOException, FTPException {
        client.quit();
    }

    @Override
    public SSHFTPClient open(Logger logger, TransferAdapter.Configuration configuration) throws IOException, FTPException {
        if (logger.isInfoEnabled()) {
            logger.info("Opening SFTP connection to " + configuration.getHost() + ":" + configuration.getPort());
        }

        client = new SSHFTPClient();
        Common.configurate(client, configuration);

        String privateKeyFile = configuration.getPrivateKeyFile();
        String hostsFileName = configuration.getHostsFileName();

        // A null, empty or whitespace-only key path falls back to login and password.
        if (privateKeyFile != null && privateKeyFile.trim().length() > 0) {
            client.setAuthentication(privateKeyFile, configuration.getLogin(), configuration.getPassword());
        }
        else {
            client.setAuthentication(configuration.getLogin(), configuration.getPassword());
        }

        if (hostsFileName != null && hostsFileName.trim().length() > 0) {
            client.getValidator().loadKnownHosts(hostsFileName);
        }
        // Applied even when no known-hosts file was loaded.
        client.getValidator().setHostValidationEnabled(configuration.isHostValidationEnabled());

        client.connect();

        return client;
    }
}
