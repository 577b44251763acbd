package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

import de.lanritro.integration.adapter.transferadapter.TransferAdapter;

import java.io.IOException;

import org.slf4j.Logger;

public class FtpsAccess implements Access<SSLFTPClient> {
    SSLFTPClient client;

    @Override
    public String rootElementName() {
        return "ftps";
    }

    @Override
    public boolean shouldReconnectForMdelete() {
        return true;
    }

    @Override
    public void login(TransferAdapter.Configuration configuration) throws IOException, FTPException {
        FtpAccess.login(client, configuration);
    }

    @Override
    public void close() throws IOException, FTPException {
        client.quit();
    }

    @Override
    public SSLFTPClient open(Logger logger, TransferAdapter.Configuration configuration) throws IOException, FTPException {
        if (logger.isInfoEnabled()) {
            logger.info("Opening FTPS connection to " + configuration.getHost() + ":" + configuration.getPort());
        }
        client = new SSLFTPClient();
        Common.configurate(client, configuration);
        client.setConnectMode(configuration.getConnectMode());
        client.setImplicitFTPS(configuration.isImplicitFTPS());
        if (configuration.isHostValidationEnabled()) {
            client.getRootCertificateStore().importDefaultKeyStore();
            String hostsFileName = configuration.getHostsFileName();
            if (hostsFileName != null && hostsFileName.trim().length() > 0) {
                client.getRootCertificateStore().importPEMFile(hostsFileName);
            }
        }
        client.setValidateServer(configuration.isHostValidationEnabled());
        client.connect();
        client.auth(configuration.getSecurityMechanism());
        return client;
    }
}
