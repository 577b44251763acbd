package de.lanritro.integration.adapter.sftp;

import com.sshtools.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.sshtools.j2ssh.transport.InvalidHostFileException;
import com.sshtools.j2ssh.transport.TransportProtocolException;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.LogHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both mismatch and unknown-host callbacks only log. Admitting a host is left to the known hosts
 * file.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class SFTPHostKeyVerification extends AbstractKnownHostsKeyVerification {
	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPHostKeyVerification.class);

	/**
	 * Creates a new AbstractKnownHostsKeyVerification and loads the known hosts
	 * file from the default location within the system users home directory, that is
	 * <code>$&#123;user.home&#125;/.ssh/known_hosts</code>
	 *
	 * @throws InvalidHostFileException if there is a error when accessing the hosts file
	 */
	public SFTPHostKeyVerification() throws InvalidHostFileException {
		// The path is built from user.home as ~/.ssh/known_hosts.
		super(new File(System.getProperty("user.home"),".ssh"+File.separator+"known_hosts").getAbsolutePath());
	}

	/**
	 * Creates a new AbstractKnownHostsKeyVerification with a list of admitted hosts stored in a file.
	 *
	 * @param hostFile the absolute path of the admitted hosts file
	 * @throws InvalidHostFileException if there is a error when accessing the hosts file
	 */
	public SFTPHostKeyVerification(final String hostFile) throws InvalidHostFileException {
		super(hostFile);
	}

	/**
	 * Called when the client connects to a host that is to be denied access.
	 *
	 * @param host the host name
	 */
	public void onDeniedHost(final String host) {
		LOGGER.debug("Access to the host "+host+" is denied from this system");
	}

	/**
	 * Called when a host key mismatch occurs. Logs both keys and does not
	 * admit the key supplied by the host.
	 *
	 * @param host the host name
	 * @param pk the currently allowed host key
	 * @param actual the key supplied by the host
	 * @throws TransportProtocolException
	 */
	@Override
	public void onHostKeyMismatch(final String host,final SshPublicKey pk,
			final SshPublicKey actual) throws TransportProtocolException {
		// A failure while logging, such as reading a fingerprint, is reported through LogHelper
		// and not rethrown, so the callback still returns normally.
		try {
			LOGGER.debug("The host key supplied by "+host+" is: "
					+actual.getFingerprint());

			LOGGER.debug("The current allowed key for "+host+" is: "
					+pk.getFingerprint());

			LOGGER.warn("The host key supplied by "+host
					+" does not match the allowed key, the connection is refused");
		} catch(final Exception e) {
			LogHelper.generalError(e);
		}
	}

	/**
	 * Called when the client connects to a unknown host. Logs the host key
	 * fingerprint and does not admit it: only the hosts of the known hosts file are admitted.
	 *
	 * @param host the host name
	 * @param pk the host key
	 * @throws TransportProtocolException
	 */
	@Override
	public void onUnknownHost(final String host,final SshPublicKey pk)
			throws TransportProtocolException {
		// Same handling as the mismatch case: logging errors are reported and swallowed.
		try {
			LOGGER.debug("The host "+host
					+" is currently unknown to the system");

			LOGGER.debug("The host key fingerprint is: "+pk.getFingerprint());

			LOGGER.warn("The host "+host
					+" is not in the known hosts file, the connection is refused");
		} catch(final Exception e) {
			LogHelper.generalError(e);
		}
	}

	private void getResponse(final String host,final SshPublicKey pk)
			throws InvalidHostFileException {
		final String response="yes";

		if(response.equalsIgnoreCase("YES")) {
			allowHost(host,pk,false);
		}

		if(response.equalsIgnoreCase("NO")) {
			LOGGER.debug("Cannot continue without a valid host key");
			System.exit(1);
		}

		if(response.equalsIgnoreCase("ALWAYS")&&isHostFileWriteable()) {
			allowHost(host,pk,true);
		}
	}
}
