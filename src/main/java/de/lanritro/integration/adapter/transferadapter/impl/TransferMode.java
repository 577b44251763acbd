/*
 * Maps each adapter transfer mode to the FTP library's transfer type, with TEXT sent as ASCII.
 */
package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPTransferType;

/**
 * The transfer mode.
 *
 */
public enum TransferMode {
    BINARY(FTPTransferType.BINARY),
    TEXT(FTPTransferType.ASCII);

    public final FTPTransferType type;

    TransferMode(FTPTransferType type) {
        this.type = type;
    }
}
