/*
 * FTPException subtype built from a message alone, so its reply code is always -1.
 */
package de.lanritro.integration.adapter.ftp.client;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class FolderAlreadyExistException extends FTPException {
  private static final long serialVersionUID = -6161393766399368293L;

  public FolderAlreadyExistException(String msg) {
    super(msg);
  }
}
