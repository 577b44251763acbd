package de.lanritro.integration.adapter.transferadapter.impl;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.transferadapter.TransferAdapter.Configuration;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.util.SimpleGlobber;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each operation opens its own connection, does its work and closes it again. A failure sets the
 * status to error and returns an exception document instead of throwing.
 */
@Copyright("Copyright by Example Corp. All rights reserved.")
public class Common<T extends ProFTPClientInterface> {

	// the logger
	private static final Logger LOGGER = LoggerFactory.getLogger(Common.class);
	
	// the configuration
	private final Configuration configuration;
	
	// the status of the adapter
	private final Status status;
	
	// how the protocol opens, logs in and closes its client
	private final Access<T> access;
	
	// the client
	private T client;

	/**
	 * The access, configuration and status are kept for the lifetime of this object; the client is
	 * set anew by each open().
	 */
	public Common(Access<T> access, Configuration configuration, Status status) {
		this.access = access;
		this.configuration = configuration;
		this.status = status;
	}

	/**
	 * Logs a configuration marker in debug mode
	 * */
	private void logConfiguration() {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Configuration");
		}
	}

	/**
	 * Opens the connection to the server
	 * @throws Exception in case of an connection error
	 * */
	private void open() throws Exception {
		// The client must be connected before login, because login works on the client the access
		// opened.
		client = access.open(LOGGER, configuration);
		access.login(configuration);
	}

	/**
	 * Sets the client's settings that every protocol shares
	 * @param client the client, before it connects
	 * @param configuration the adapter's configuration
	 * @throws IOException in case of a setting the client refuses
	 * @throws FTPException in case of a setting the client refuses
	 * */
	public static void configurate(ProFTPClientInterface client, Configuration configuration) throws IOException, FTPException {
		// Optional settings are applied only when configured, so a null leaves the client's own
		// default in place.
		client.setRemoteHost(configuration.getHost());
		client.setRemotePort(configuration.getPort());
		if(configuration.getMaxTransferRate() != null){
			client.setMaxTransferRate(configuration.getMaxTransferRate());
		}
		client.setSleepEnabled(configuration.isSleepEnabled());
		if(configuration.getSleepTime() != null){
			client.setSleepTime(configuration.getSleepTime());
		}
		if(configuration.getTimeOut() != null){
			client.setTimeout(configuration.getTimeOut());
		}
		// The transfer type is always set; it has no null check.
		client.setType(configuration.getTransferMode().type);
		if(configuration.getControlEncoding() != null){
			client.setControlEncoding(configuration.getControlEncoding());
		}
		// Proxy settings are applied only when the proxy is switched on.
		if(configuration.isUseProxy()) {
			client.setProxySettings(configuration.getProxyType(), configuration.getProxyAddress(), configuration.getProxyPort(),
					configuration.getProxyUsername(), configuration.getProxyPassword(), configuration.getProxyPublicAddress());
		}
	}

	/**
	 * Closes the connection to the server
	 * @throws Exception in case of an connection error
	 * */
	private void close() throws Exception {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Closing connection");
		}
		access.close();
	}

	/**
	 * Lists the files in the remote directory whose names match the document name (wildcards * and ?)
	 * @param input
	 * @return output 
	 */
	public X4Document doList(X4Document input) {
		try {
			logConfiguration();
			String dir = configuration.getRemotePath();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("list operation, remote directory: " + dir);
			}	
			// Wildcards become a regex: "report*.csv" becomes "report.*.csv". Other regex
			// characters stay active, so "a.txt" also matches "abtxt". matches() needs the whole
			// name to fit.
			String pattern = configuration.getDocumentname();
			pattern = pattern.replace("*", ".*");
			pattern = pattern.replace("?", ".");
			FTPFile[] dirDetails = client.dirDetails(dir);
			// The connection is closed as soon as the listing is read; the XML is built offline.
			close();
			Document out = DOM4jUtils.createDocumentWithRootElement(access.rootElementName());
			Element root = out.getRootElement();
			Element list = root.addElement("list");
			for(FTPFile remoteFile: dirDetails) {
				if(remoteFile.getName().matches(pattern)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("list operation, object name: " + remoteFile.getName() + " matches the pattern " + pattern);
					}
					Element fileElement = list.addElement("file");
					processFile(remoteFile, fileElement);
				}
			}
			return X4DocumentFactory.createX4Document(out);
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			try {
				// Closing again may fail if the error came from the connection itself. That
				// failure is dropped so the exception document is still returned.
				close();
			} catch (Exception ce) {}
			return X4DocumentFactory.createX4Document(e);
		}
	}

	/**
	 * Process an file entry and creates an xml structure with file name and its attributes
	 * @param file ftp file
	 * @param xml xml structure
	 * */
	private void processFile(FTPFile file, Element xml) {
		// Missing dates are written as empty attributes by getDate rather than left out.
		xml.addAttribute("created", getDate(file.created()));
		xml.addAttribute("modified", getDate(file.lastModified()));
		xml.addAttribute("owner", file.getOwner());
		xml.addAttribute("group", file.getGroup());
		xml.addAttribute("path", file.getPath());
		xml.addAttribute("size", "" + file.size());
		xml.addAttribute("isDir", "" + file.isDir());
		xml.addAttribute("isFile", "" + file.isFile());
		xml.setText(file.getName());
	}
	
	/**
	 * Transforms an date of an ftp file in an string
	 * @param date
	 * @return date parse to a string 
	 * */
	private String getDate(Date date) {
		return date!= null ? date.toString() : "";
	}

	/**
	 * Sends a file to the remote directory. In directory mode the file(s) are read from the local path,
	 * otherwise the input document is sent as <i>inputstream</i>
	 * @param input
	 * @return output
	 */
	public X4Document doSend(X4Document input) {
		// The stream is taken before the try so the finally block can close it on every path.
		InputStream in = input.getAsInputStream();
		try {
			logConfiguration();
			String path = configuration.getRemotePath();
			String name = configuration.getDocumentname();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("send operation, remote file: " + path + "/" + name);
			}
			if(configuration.isDirectoryMode()) {
				if(configuration.isMultipleFiles()) {
					// The local deletion that follows uses the same filter and recursion as mput.
					client.mput(configuration.getLocalPath(), path, configuration.getFilter(), configuration.isRecurse());
					if(configuration.isDeleteAfterSend()) {
						deleteSentFiles(new File(configuration.getLocalPath()));
					}
				} else {
					in = new FileInputStream(configuration.getLocalPath()+"/"+name);
					client.put(in, path+"/"+name, configuration.isAppend());
					if(configuration.isDeleteAfterSend()) {
						// The stream is closed before the file is deleted, because an open file
						// cannot be deleted on some systems.
						in.close();
						new File(configuration.getLocalPath()+"/"+name).delete();
					}
				}
			} else {
				// Outside directory mode, the input document's content is written as the remote
				// file.
				client.put(in, path+"/"+name, configuration.isAppend());
			}
			
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		} finally {
			try {
				close();
			} catch (Exception e) {}
			try {
				in.close();
			} catch (Exception e) {}
		}
		// On success the input is returned unchanged.
		return input;
	}

	/**
	 * Receive a file from the remote directory with the document name<br>
	 * Returns the file content, null in directory mode or if no file matches, or an exception structure in case of an error
	 * @param input
	 * @return output
	 */
	public X4Document doReceive(X4Document input) {
		FileOutputStream fos = null;
		X4Document doc = null;
		try {
			logConfiguration();
			String path = configuration.getRemotePath();
			String name = configuration.getDocumentname();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("receive operation, remote file: " + path + "/" + name);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("receive operation, remote directory: " + path + ", file name: " + name);
				LOGGER.debug("receive operation, changing directory: " + path);
			}			
			// Changing into the directory first makes the names returned by dir() usable directly
			// by get and delete.
			client.chdir(path);
			String[] dir = client.dir(name);
			if (dir.length > 0) {
				// Only the first match is fetched outside multiple-file mode; other matches stay
				// on the server.
				String firstFile = dir[0];
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("receive operation, getting file: " + firstFile);
				}
				if(configuration.isDirectoryMode()) {
					if(configuration.isMultipleFiles()) {
						client.mget(path, configuration.getLocalPath(), configuration.getFilter(), configuration.isRecurse());
					} else {
						fos = new FileOutputStream(configuration.getLocalPath()+"/"+firstFile);
						client.get(fos, firstFile);
					}
				} else {
					byte[] content = client.get(firstFile);
					// Content is returned under an empty name as application/octet-stream.
					doc = X4DocumentFactory.createX4Document(content, "","application/octet-stream");
				}
				if(configuration.isDeleteAfterReceive()) {
					if(configuration.isDirectoryMode() && configuration.isMultipleFiles()) {
						reconnectForMdelete();
						client.mdelete(path, configuration.getFilter(), configuration.isRecurse());
					} else {
						client.delete(firstFile);
					}
				}
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("receive operation, there is no file that matches the filter");
				}
				// No match sets the error status but returns null, not an exception document.
				status.setError();
			}
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		} finally {
			try{
				close();
			} catch (Exception e) {}
			try {
				if(fos != null){
					fos.close();
				}
			} catch (Exception e) {}
		}
		// doc stays null in directory mode and when nothing matched.
		return doc;
	}

	/**
	 * Creates a new folder with the document name in the remote directory
	 * @param input
	 * @return output
	 */
	public X4Document doMkDir(X4Document input) {
		try {
			logConfiguration();
			String mkDir = configuration.getRemotePath() + "/" + configuration.getDocumentname();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("mkDir operation, remote directory: " + mkDir);
			}
			client.mkdir(mkDir);
		} catch (Exception e) {
			String message = e.getMessage();
			// These two messages do not count as failures: the method falls through and returns
			// the input.
			if(message != null && message.contains("SSHServerAPI.SFTP.fxp_attrs")){
				LOGGER.debug(e.getMessage(),e);
			} 
			else if(message != null && message.contains("Folder already exists")){
				// an existing folder is reported through the timeout flag
				status.setTimeoutExceed();
				LOGGER.debug(e.getMessage(),e);
			}else {
				LogHelper.generalError(e);
				status.setError();
				return X4DocumentFactory.createX4Document(e);
			}
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
		return input;
	}
	
	/**
	 * Deletes all files matching the document name in the remote directory
	 * @param input
	 * @return output
	 */
	public X4Document doDelete(X4Document input) {
		try {
			logConfiguration();
			String path = configuration.getRemotePath();
			String name = configuration.getDocumentname();
			boolean recurse = configuration.isRecurse();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("delete operation, remote path: " + path + ", name: " + name + ", recurse: " + recurse);
			}
			// The reconnect happens after open(), so a protocol that needs it gets a fresh
			// connection just for mdelete.
			reconnectForMdelete();
			// The document name is used as the mdelete pattern, so it may match several files.
			client.mdelete(path, name, recurse);
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
		return input;
	}

	/**
	 * Removes an folder with the document name  in the remote directory
	 * 
	 * @param input
	 * @return output
	 */
	public X4Document doRmDir(X4Document input) {
		try {
			logConfiguration();
			String rmDir = configuration.getRemotePath() + "/" + configuration.getDocumentname();
			boolean recurse = configuration.isRecurse();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("rmDir operation, remote directory:" + rmDir + ", recurse: " + recurse);
			}
			client.rmdir(rmDir, recurse);
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
		return input;
	}

	/**
	 * Moves a remote file from the old path and old name to the remote path and document name
	 * @param input
	 * @return output
	 */
	public X4Document doMove(X4Document input) {
		try {
			logConfiguration();
			// rename moves the file across directories as well as renaming it.
			String oldName = configuration.getOldPath() + "/" + configuration.getOldDocumentname();
			String newName = configuration.getRemotePath() + "/" + configuration.getDocumentname();
			open();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("move operation, oldName: " + oldName + ", newName: " + newName);
			}
			client.rename(oldName, newName);
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		} finally {
			try {
				close();
			} catch (Exception e) {}
		}
		return input;
	}

	/**
	 * Opens the connection anew before mdelete where the protocol needs it
	 * @throws Exception in case of an connection error
	 * */
	private void reconnectForMdelete() throws Exception {
		if (access.shouldReconnectForMdelete()) {
			close();
			open();
		}
	}

	/**
	 * Deletes the local files that mput sent: those matching the filter, in the subfolders too when recursing
	 * @param dir the local folder
	 * */
	private void deleteSentFiles(File dir) {
		SimpleGlobber globber = new SimpleGlobber();
		// A null or empty filter falls back to "*", so every file in the folder is deleted.
		globber.setMatchSpec(configuration.getFilter() == null || configuration.getFilter().isEmpty() ? "*" : configuration.getFilter());
		// listFiles returns null when dir is not a readable folder; then nothing is deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && globber.isMatched(file.getName())) {
					// The result of delete is not checked, so a file that cannot be deleted stays
					// without notice.
					file.delete();
				} else if (file.isDirectory() && configuration.isRecurse()) {
					deleteSentFiles(file);
				}
			}
		}
	}
}
