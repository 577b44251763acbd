package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.ssl.SSLFTPClient;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.transferadapter.TransferAdapter;
import de.lanritro.integration.adapter.transferadapter.TransferOperations;

/**
 * Supplies the FTPS access; all operations are implemented in TransferOperations through Common.
 */
public class FTPSTransferAdapter extends TransferOperations<SSLFTPClient> {
    private final TransferAdapter.Configuration configuration;
    private final Status status;

    public FTPSTransferAdapter(final TransferAdapter.Configuration configuration, final Status status) {
        this.configuration = configuration;
        this.status = status;
    }

    @Override
    protected Common<SSLFTPClient> makeClient() {
        // Each call builds a new Common with its own FtpsAccess, so no client is shared between
        // operations.
        return new Common<>(new FtpsAccess(), configuration, status);
    }
}
