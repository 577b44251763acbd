/*
 * Wraps one SSH connection and its SFTP channel for the send thread and other callers. The
 * constructor connects to the host, checking its key through SFTPHostKeyVerification; one of the
 * two login methods then authenticates and opens the SFTP channel in sftpc. Every file operation
 * acts on sftpc relative to the current remote directory, so login must succeed before they are
 * called. disconnect closes the channel and then the connection. Most operations log failures and
 * return false or null instead of throwing.
 */
package de.lanritro.integration.adapter.sftp;

import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.sftp.SftpFile;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKey;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;

import de.lanritro.Copyright;
import de.lanritro.integration.util.SimpleGlobber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class XSFTPClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(XSFTPClient.class);

	/**
	 * Set by a successful login to the remote working directory reported right after the channel
	 * opens.
	 */
	String homeDir = "";
	String user = "";
	String password = "";
	String userID = "";
	String privateKey = "";
	String remoteHost = "";
	int remotePort = 22;

	/**
	 * Stays null until a login reaches the COMPLETE state.
	 */
	SftpClient sftpc = null;
	SshClient ssh = null;


	/***************************************************************************
	 * CONSTRUCTOR 
	 **************************************************************************/
	public XSFTPClient(String remoteHost, boolean debug) throws Exception {
		this.remoteHost = remoteHost;
		ssh = new SshClient();
		ssh.connect(remoteHost, new SFTPHostKeyVerification());
	}

	public XSFTPClient(String remoteHost, int remotePort, boolean debug) throws Exception {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;

		ssh = new SshClient();
		ssh.connect(remoteHost, remotePort, new SFTPHostKeyVerification());
	}

	/**
	 * Returns false rather than throwing when the remote removal fails.
	 */
	public boolean delete(String file) {
		LOGGER.debug("Deleting file: " + file);
		try {
			sftpc.rm(file);
			return true;
		} catch (Exception e) {
			LOGGER.debug("", e);
			return false;
		}
	}

	/**
	 * Matches the names in the current remote directory against the glob mask. Returns null, never
	 * an empty list, when nothing matched or the listing failed.
	 */
	public List<String> dir(String mask) {
		LOGGER.debug("Using dir mask=" + mask);
		SimpleGlobber globber = new SimpleGlobber();
		globber.setMatchSpec(mask);
		List<String> filelist = new ArrayList<String>();

		try {
			List<SftpFile> list = sftpc.ls();			
			if(list != null){
				for (SftpFile f : list) {
					if (globber.isMatched(f.getFilename())) {
						filelist.add(f.getFilename());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.debug("Problem while listing directory using mask: " 
					+ mask, e);
		}
		if (filelist.size() < 1) {
			return null;
		} else {
			return filelist;
		}
	}

	/**
	 * The result holds files at index 0 and directories at index 1. It is null only when both
	 * lists are empty.
	 */
	public List<List<String>> dir2(String mask) {
		LOGGER.debug("Using dir mask=" + mask);
		SimpleGlobber globber = new SimpleGlobber();
		globber.setMatchSpec(mask);
		List<List<String>> result  = new ArrayList<List<String>>();

		List<String> dirlist = new ArrayList<String>();
		List<String> filelist = new ArrayList<String>();

		result.add(filelist);
		result.add(dirlist);

		try {
			List<SftpFile> list = sftpc.ls();
			if(list != null){
				for (SftpFile f : list) {
					if (globber.isMatched(f.getFilename())) {
						if (f.isDirectory()) {
							dirlist.add(f.getFilename());
						} else {
							filelist.add(f.getFilename());
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.debug("Problem while listing directory using mask: " 
					+ mask, e);
		}
		if (filelist.size() < 1 && dirlist.size() < 1) {
			return null;
		} else {
			return result;
		}
	}

	/**
	 * Each step has its own try block, so the SSH disconnect still runs even if quitting the SFTP
	 * channel throws, for example when sftpc is still null. Each step is repeated until the closed
	 * or disconnected check confirms it.
	 */
	public void disconnect() {
		LOGGER.debug("SSH: Disconnecting....");
		try {
			sftpc.quit();
			while (!sftpc.isClosed()) {
				sftpc.quit();
			}
		} catch (Exception e) {
			LOGGER.debug("Problem while quitting.", e);
		}
		try {
			ssh.disconnect();
			while (ssh.isConnected()) {
				ssh.disconnect();
			}
		} catch (Exception e) {
			LOGGER.debug("Problem while disconnecting.", e);
		}
	}

	public void get(String remote, String local) throws IOException {
		LOGGER.debug("Getting file: " + remote);
		sftpc.get(remote, local);		
	}

	public boolean chdir(String path) {
		try {
			LOGGER.debug("Opening directory: " + path);
			sftpc.cd(path);
			return true;
		} catch (Exception e) {
			LOGGER.debug("Problem opening directory: " + path, e);
			return false;
		}
	}

	/**
	 * Only COMPLETE opens the channel. PARTIAL and FAILED both return false, and any exception is
	 * logged and yields false.
	 */
	public boolean login(String user, String password) {
		int result;
		this.user = user;
		this.password = password;
		try {
			PasswordAuthenticationClient passwordClient = new PasswordAuthenticationClient();
			passwordClient.setUsername(user);
			passwordClient.setPassword(password);

			result = ssh.authenticate(passwordClient);
			if (result == AuthenticationProtocolState.COMPLETE) {
				sftpc = ssh.openSftpClient();
			}
			if (result == AuthenticationProtocolState.PARTIAL) {
				LOGGER.debug("Further authentication requried!");
				return false;
			}
			if (result == AuthenticationProtocolState.FAILED) {
				LOGGER.debug("Authentication failed!");
				return false;
			}

			this.homeDir = sftpc.pwd();
			LOGGER.debug("SFTPClient: homeDir = " + this.homeDir);
			return true;

		} catch (Exception e) {
			LOGGER.error("", e);
			return false;
		}
	}

	/**
	 * The key bytes come from SFTPPrivateKey, looked up by userID and privateKey. The password
	 * serves as the key's passphrase.
	 */
	public boolean login(String user, String password, String userID, String privateKey) {
		int result;
		this.user = user;
		this.password = password;
		this.privateKey = privateKey;
		this.userID = userID;

	  try{
			PublicKeyAuthenticationClient publicKeyClient = new PublicKeyAuthenticationClient();
			publicKeyClient.setUsername(user);
			SFTPPrivateKey sftpPrivateKey = new SFTPPrivateKey();

			byte[] pk = sftpPrivateKey.getPrivateKey(userID, privateKey);
			SshPrivateKeyFile file = SshPrivateKeyFile.parse(pk);
			// A protected key with no passphrase returns false before any authentication attempt.
			if (file.isPassphraseProtected() && password == null) {
				LOGGER.debug("Private key is password protected !!!");
				return false;
			}

			SshPrivateKey key = file.toPrivateKey(password);
			publicKeyClient.setKey(key);

			result = ssh.authenticate(publicKeyClient);
			if (result == AuthenticationProtocolState.COMPLETE) {
				sftpc = ssh.openSftpClient();
			}
			if (result == AuthenticationProtocolState.PARTIAL) {
				LOGGER.debug("Further authentication requried!");
				return false;
			}
			if (result == AuthenticationProtocolState.FAILED) {
				LOGGER.debug("Authentication failed!");
				return false;
			}

			this.homeDir = sftpc.pwd();
			LOGGER.debug("SFTPClient: homeDir = " + this.homeDir);

			return true;
				
		} catch (Exception e) {
			LOGGER.error("Problem with login.", e);
			return false;
		}
	}

	public boolean mkdir(String dir) {
		try {
			LOGGER.debug("Creating directory: " + dir);
			sftpc.mkdir(dir);
			return true;
		} catch (Exception e) {
			LOGGER.debug("", e);
			return false;
		}
	}

	public boolean mkdirs(String path) {
		try {
			LOGGER.debug("Creating recursive directory: " + path);
			sftpc.mkdirs(path);
			return true;
		} catch (Exception e) {
			LOGGER.debug("Problem creating directory: " + path, e);
			return false;
		}
	}

	/**
	 * Any existing remote file is removed first, and a failed removal is ignored. If the upload
	 * fails and the exception message ends in ".tmp", the failure is only logged. Any other upload
	 * failure is rethrown as an IOException with the same message.
	 */
	public void put(String local, String remote) throws IOException {
		try {
			LOGGER.debug("Try to remove: " + remote);
			sftpc.rm(remote);			
		} catch (Exception e) {
			//ok
		}
		try {
			LOGGER.debug("Try to put: " + remote);
			sftpc.put(local, remote);
		} catch (Exception e) {
			// String.valueOf turns a null message into "null", which does not end in ".tmp", so
			// that failure is rethrown.
			if (!String.valueOf(e.getMessage()).endsWith(".tmp")) {
				LOGGER.error(e.getMessage(), e);
				throw new IOException(e.getMessage());
			} else {
				LOGGER.debug("", e);
			}
		}
	}

	/**
	 * Only IOException is turned into false; other exceptions reach the caller.
	 */
	public boolean rename(String from, String to) {
		LOGGER.debug("Renaming file: " + from + " to file: " + to);
		try {
			sftpc.rename(from,to);
			return true;
		} catch (IOException ioe) {
			LOGGER.debug("Problem renaming file from: " 
					+ from + " to: " + to, ioe);
			return false;
		}
	}

	public boolean rmdir(String path) {
		try {
			LOGGER.debug("Removing directory: " + path);
			sftpc.rm(path);
			return true;
		} catch (Exception e) {
			LOGGER.debug("Problem removing directory: " + path, e);
			return false;
		}
	}

	/**
	 * Works recursively through chdir. If chdir into path fails, path is treated as a file,
	 * deleted, and false is returned so the caller does not rmdir it. Example: directory a holds
	 * file f and directory d. _rmdirr(f) deletes f and returns false. _rmdirr(d) enters d, finds
	 * it empty and returns true, then the loop moves back up with ".." and removes d. On return
	 * the current directory is still inside path.
	 */
	private boolean _rmdirr(String path) {
		List<String> dircontent = new ArrayList<String>();

		LOGGER.debug("Removing directory and all subdirestories: " + path);
		if (chdir(path) == true) {
			dircontent = dir("*");
			if (dircontent != null) {
				for (String item : dircontent) {
					if (!item.equals(".") && !item.equals("..")) {
						if (_rmdirr(item)) {
							chdir("..");
							rmdir(item);
						}
					}
				}
			}
			return true;
		} else {
			delete(path);
			return false;
		}
	}

	/**
	 * The first chdir only confirms that path is a directory. The code returns to cwd before
	 * recursing because _rmdirr resolves path relative to the current directory. Afterwards it
	 * restores cwd again before removing path itself.
	 */
	public boolean rmdirr(String path) {
		boolean status = false;
		String cwd = sftpc.pwd();

		if (chdir(path) == true) {
			chdir(cwd);
			status = _rmdirr(path);
			if (status == true) {
				chdir(cwd);
				status = rmdir(path);
			}
			return status;
		} else {
			return false;
		}		
	}

	/**
	 * Any stat failure, not only a missing file, reports false.
	 */
	public boolean exist(String file) {
		try {
			LOGGER.debug("Exists: " + file);
			sftpc.stat(file);
			return true;
		} catch (Exception e) {
			LOGGER.debug("", e);
			return false;
		}
	}
}
