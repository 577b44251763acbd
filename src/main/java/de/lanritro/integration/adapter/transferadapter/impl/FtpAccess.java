package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;

import de.lanritro.integration.adapter.transferadapter.TransferAdapter;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;

public class FtpAccess implements Access<FTPClient> {
    /**
     * Set by open() and used afterwards by login() and close(); it is null before the first open.
     */
    FTPClient client;

    @Override
    public String rootElementName() {
        return "ftp";
    }

    @Override
    public boolean shouldReconnectForMdelete() {
        // the data connections of the transfers before leave the control connection in a state
        // the next listing must not depend on
        return true;
    }

    @Override
    public void login(TransferAdapter.Configuration configuration) throws IOException, FTPException {
        login(client, configuration);
    }

    /**
     * Logs in with login and password, or with the commands listed at loginCommandsUrl instead,
     * one element a command; then sends the account information when there is one.
     */
    static void login(FTPClient client, TransferAdapter.Configuration configuration) throws IOException, FTPException {
        String loginCommandsUrl = configuration.getLoginCommandsUrl();
        // A non-blank URL replaces the login and password entirely. Each child of the root element
        // is sent as one raw command, in document order, with its text trimmed.
        if (loginCommandsUrl != null && loginCommandsUrl.trim().length() > 0) {
            try (InputStream in = new URL(loginCommandsUrl).openStream()) {
                for (Element command : DOM4jUtils.readDocument(in).getRootElement().elements()) {
                    client.quote(command.getTextTrim());
                }
            } catch (DocumentException e) {
                // A parse failure is rethrown as FTPException so callers handle it like any other
                // FTP failure.
                throw new FTPException("Login commands at " + loginCommandsUrl + " are no XML document: " + e.getMessage());
            }
        } else {
            client.login(configuration.getLogin(), configuration.getPassword());
        }
        // ACCT is sent after either kind of login whenever account information is set.
        String accountInfo = configuration.getAccountInfo();
        if (accountInfo != null && accountInfo.trim().length() > 0) {
            client.quote("ACCT " + accountInfo);
        }
    }

    @Override
    public void close() throws IOException, FTPException {
        client.quit();
    }

    @Override
    public FTPClient open(Logger logger, TransferAdapter.Configuration configuration) throws IOException, FTPException {
        if (logger.isInfoEnabled()) {
            logger.info("Opening FTP connection to " + configuration.getHost() + ":" + configuration.getPort());
        }
        client = new FTPClient();
        Common.configurate(client, configuration);
        // The connect mode is set here, on top of the shared settings, because it applies only to
        // this client.
        client.setConnectMode(configuration.getConnectMode());
        // connect() comes after all settings so that they take effect on this connection.
        client.connect();
        return client;
    }
}
