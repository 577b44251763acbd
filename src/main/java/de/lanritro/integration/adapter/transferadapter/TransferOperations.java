/*
 * Turns each adapter operation into a call on the Common object returned by makeClient, which
 * subclasses supply for their client type. makeClient is called again on every operation, and no
 * Common is kept here between calls.
 */
package de.lanritro.integration.adapter.transferadapter;

import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import de.lanritro.integration.adapter.transferadapter.impl.Common;
import de.lanritro.integration.util.x4documents.X4Document;

public abstract class TransferOperations<T extends ProFTPClientInterface> {
	/**
	 * Subclasses supply the Common that runs one operation call.
	 */
	protected abstract Common<T> makeClient();

	public X4Document doList(final X4Document input) {
		return makeClient().doList(input);
	}

	public X4Document doSend(final X4Document input) {
		return makeClient().doSend(input);
	}

	public X4Document doReceive(final X4Document input) {
		return makeClient().doReceive(input);
	}

	public X4Document doMkDir(final X4Document input) {
		return makeClient().doMkDir(input);
	}

	public X4Document doDelete(final X4Document input) {
		return makeClient().doDelete(input);
	}

	public X4Document doRmDir(final X4Document input) {
		return makeClient().doRmDir(input);
	}

	public X4Document doMove(final X4Document input) {
		return makeClient().doMove(input);
	}
}
