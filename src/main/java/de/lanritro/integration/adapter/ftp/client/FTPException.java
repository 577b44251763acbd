/*
 * Checked exception for FTP failures that can carry the server's numeric reply code, which is -1
 * when the code is unknown.
 */
package de.lanritro.integration.adapter.ftp.client;

import de.lanritro.Copyright;

@Copyright("Copyright by Example Corp. All rights reserved.")
public class FTPException extends Exception {
  private static final long serialVersionUID = 1704789819433960152L;
  private final int replyCode;

  public FTPException(String msg) {
    super(msg);
    this.replyCode = -1;
  }

  /**
   * Parses the code text, so "550" gives 550 and non-numeric text such as "abc" gives -1.
   */
  public FTPException(String msg, String replyCode) {
    super(msg);
    int temp;

    try {
      temp = Integer.parseInt(replyCode);
    } catch (NumberFormatException ex) {
      temp = -1;
    }

    this.replyCode = temp;
  }

  public int getReplyCode() {
    return replyCode;
  }
}
