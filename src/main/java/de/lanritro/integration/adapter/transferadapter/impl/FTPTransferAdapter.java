package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPClient;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.transferadapter.TransferAdapter;
import de.lanritro.integration.adapter.transferadapter.TransferOperations;

/**
 * Supplies the plain FTP access; all operations are implemented in TransferOperations through
 * Common.
 */
public class FTPTransferAdapter extends TransferOperations<FTPClient> {
    private final TransferAdapter.Configuration configuration;
    private final Status status;

    public FTPTransferAdapter(final TransferAdapter.Configuration configuration, final Status status) {
        this.configuration = configuration;
        this.status = status;
    }

    @Override
    protected Common<FTPClient> makeClient() {
        // Each call builds a new Common with its own FtpAccess, so no client is shared between
        // operations.
        return new Common<>(new FtpAccess(), configuration, status);
    }
}
