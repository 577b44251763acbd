package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.ssh.SSHFTPClient;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.transferadapter.TransferAdapter;
import de.lanritro.integration.adapter.transferadapter.TransferOperations;

public class SFTPTransferAdapter extends TransferOperations<SSHFTPClient> {
    private final TransferAdapter.Configuration configuration;
    private final Status status;

    public SFTPTransferAdapter(final TransferAdapter.Configuration configuration, final Status status) {
        this.configuration = configuration;
        this.status = status;
    }

    @Override
    protected Common<SSHFTPClient> makeClient() {
        return new Common<>(new SftpAccess(), configuration, status);
    }
}
