/*
 * Loads a private key's bytes. pk is first opened as a URL; when it is not a valid URL, it is read
 * from the repository at userID + '/' + pk, e.g. userID 'u' and pk 'key' give 'u/key'. Any failure
 * is logged and returns null, and the stream is closed in every case.
 */
package de.lanritro.integration.adapter.sftp;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class SFTPPrivateKey {

	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPPrivateKey.class);

	public byte[] getPrivateKey(String userID, String pk) {
		byte[] data = null;
		InputStream in = null;
		try {
			try {
				URL url = new URL(pk);
				in = url.openStream();
			}
			catch (MalformedURLException e) {
				LOGGER.debug("No URL: " + pk + ". Read from xstore.");
				in = GlobalAccess.INSTANCE.read(new X4dbRelativeFilePath(userID + "/" + pk));
			}
			// available is only logged; readAllBytes reads to the end of the stream.
			LOGGER.debug("Available=" + in.available());
			data = in.readAllBytes();
		}
		catch (Exception ioe) {
			LogHelper.generalError(ioe);
			data = null;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e1) {
				LogHelper.generalError(e1);
			}
		}
		return data;
	}

}
