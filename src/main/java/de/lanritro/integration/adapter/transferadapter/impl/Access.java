package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import de.lanritro.integration.adapter.transferadapter.TransferAdapter;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * How a protocol opens, logs in and closes the client that Common works with.
 *
 * @param <T> the client of the protocol
 */
public interface Access<T extends ProFTPClientInterface> {
    /**
     * Name of the root element of the document the list operation returns.
     */
    String rootElementName();

    /**
     * When true, Common closes and reopens the connection before each mdelete.
     */
    boolean shouldReconnectForMdelete();

    void login(TransferAdapter.Configuration configuration) throws IOException, FTPException;

    void close() throws IOException, FTPException;

    /**
     * Creates, configures and connects the client. login and close are called afterwards without
     * it, so an implementation keeps the client it opened.
     */
    T open(Logger logger, TransferAdapter.Configuration configuration) throws IOException, FTPException;
}
