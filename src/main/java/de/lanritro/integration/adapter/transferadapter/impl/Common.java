package de.lanritro.integration.adapter.sftpadapter;

import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.util.license.License;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Corp. All rights reserved.")
public class SFTPAdapter implements Adapter, Serializable {

	// UID of the class
	private static final long serialVersionUID = 134524545L;
	
	// the logger
	private static final Logger LOGGER = LoggerFactory.getLogger(SFTPAdapter.class);
	
	// initialize the configuration
	private final Configuration configuration = new Configuration();
	
	// the status of the adapter
	private Status status;
	
	// the SFTP client
	private SSHFTPClient client;

	/** {@inheritDoc} */
	public void cleanup() throws AdapterException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("cleanup method");
		}
	}

	/** {@inheritDoc} */
	public Object getConfigurationBean() {
		return configuration;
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
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Opening SFTP connection to " + configuration.getHost() + ":" + configuration.getPort());
		}
		client = new SSHFTPClient();
		client.setRemoteHost(configuration.getHost());
		client.setRemotePort(configuration.getPort());
		String privateKeyFile = configuration.getPrivateKeyFile();
		if (privateKeyFile != null && privateKeyFile.trim().length() > 0) {
			client.setAuthentication(privateKeyFile,configuration.getLogin(),configuration.getPassword());
		} else {
			client.setAuthentication(configuration.getLogin(), configuration.getPassword());
		}
		String hostsFileName = configuration.getHostsFileName();
		if (hostsFileName != null && hostsFileName.trim().length() > 0) {
			client.getValidator().loadKnownHosts(hostsFileName);
		}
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
		client.getValidator().setHostValidationEnabled(configuration.isHostValidationEnabled());
		client.connect();
	}

	/**
	 * Closes the connection to the server
	 * @throws Exception in case of an connection error
	 * */
	private void close() throws Exception {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Closing SFTP connection");
		}
		client.quit();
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
			String pattern = configuration.getDocumentname();
			pattern = pattern.replace("*", ".*");
			pattern = pattern.replace("?", ".");
			FTPFile[] dirDetails = client.dirDetails(dir);
			close();
			Document out = DOM4jUtils.createDocumentWithRootElement("sftp");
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
			return X4DocumentFactory.createX4Document(e);
		}
	}

	/**
	 * Process an file entry and creates an xml structure with file name and its attributes
	 * @param file ftp file
	 * @param xml xml structure
	 * */
	private void processFile(FTPFile file, Element xml) {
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
					client.mput(configuration.getLocalPath(), path, configuration.getFilter(), configuration.isRecurse());
				} else {
					in = new FileInputStream(configuration.getLocalPath()+"/"+name);
					client.put(in, path+"/"+name, configuration.isAppend());
				}
			} else {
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
			client.chdir(path);
			String[] dir = client.dir(name);
			if (dir.length > 0) {
				String firstFile = dir[0];
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("receive operation, getting file: " + firstFile);
				}
				if(configuration.isDirectoryMode()) {
					if(configuration.isMultipleFiles()) {
						client.mget(path, configuration.getLocalPath(), configuration.getFilter(), configuration.isRecurse());
					} else {
						fos = new FileOutputStream(configuration.getLocalPath()+"/"+name);
						client.get(fos, firstFile);
					}
				} else {
					byte[] bs = client.get(firstFile);
					doc = X4DocumentFactory.createX4Document(bs, "","application/octet-stream");
				}
				if(configuration.isDeleteAfterReceive()) {
					if(configuration.isMultipleFiles()) {
						client.mdelete(path, configuration.getFilter(), configuration.isRecurse());
					} else {
						client.delete(firstFile);
					}
				}
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("receive operation, there is no file that matches the filter");
				}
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
	 * Stores the status and sets the license details of the SFTP library
	 * @param status
	 * @param maximumWaitingTime not used
	 */
	public void init(Status status, long maximumWaitingTime) throws AdapterException {
		this.status = status;
		License.setLicenseDetails("ExampleCorp", "LICENSE-KEY-PLACEHOLDER");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("init method, status: " + status.getStatus() + ", isOk: " + status.isOk() + ", isError: " + status.isError() + ", isTimeOut: " + status.isTimeoutExceed());
		}
	}
	
	public static class Configuration {
		private String host;
		private Integer port;
		private String login;
		private String password;
		private String filter;
		private boolean multipleFiles;
		private boolean append;
		private String localPath;
		private boolean directoryMode;
		private String remotePath;
		private String documentname;
		private String oldDocumentname;
		private String oldPath;
		private boolean recurse;
		private boolean deleteAfterReceive;
		private Integer  maxTransferRate;
		private boolean sleepEnabled;
		private Integer sleepTime;
		private Integer timeOut;
		private boolean hostValidationEnabled;
		private String privateKeyFile;
		private String hostsFileName;

		public String getFilter() {
			return filter;
		}
		public void setFilter(String filter) {
			this.filter = filter;
		}
		public boolean isMultipleFiles() {
			return multipleFiles;
		}
		public void setMultipleFiles(boolean multipleFiles) {
			this.multipleFiles = multipleFiles;
		}
		public String getLocalPath() {
			return localPath;
		}
		public boolean isAppend() {
			return append;
		}
		public void setAppend(boolean append) {
			this.append = append;
		}
		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}
		public boolean isDirectoryMode() {
			return directoryMode;
		}
		public void setDirectoryMode(boolean directoryMode) {
			this.directoryMode = directoryMode;
		}
		public String getOldDocumentname() {
			return oldDocumentname;
		}
		public void setOldDocumentname(String oldDocumentName) {
			this.oldDocumentname = oldDocumentName;
		}
		public String getDocumentname() {
			return documentname;
		}
		public void setDocumentname(String documentName) {
			this.documentname = documentName;
		}
		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public String getLogin() {
			return login;
		}
		public void setLogin(String login) {
			this.login = login;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public boolean isHostValidationEnabled() {
			return hostValidationEnabled;
		}
		public void setHostValidationEnabled(boolean hostValidationEnabled) {
			this.hostValidationEnabled = hostValidationEnabled;
		}
		public Integer getPort() {
			return port;
		}
		public void setPort(Integer port) {
			this.port = port;
		}
		public String getRemotePath() {
			return remotePath;
		}
		public void setRemotePath(String remotePath) {
			this.remotePath = remotePath;
		}
		public Integer getMaxTransferRate() {
			return maxTransferRate;
		}
		public void setMaxTransferRate(Integer maxTransferRate) {
			this.maxTransferRate = maxTransferRate;
		}
		public Integer getSleepTime() {
			return sleepTime;
		}
		public void setSleepTime(Integer sleepTime) {
			this.sleepTime = sleepTime;
		}
		public Integer getTimeOut() {
			return timeOut;
		}
		public void setTimeOut(Integer timeOut) {
			this.timeOut = timeOut;
		}
		public String getHostsFileName() {
			return hostsFileName;
		}
		public void setHostsFileName(String hostsFileName) {
			this.hostsFileName = hostsFileName;
		}
		public String getPrivateKeyFile() {
			return privateKeyFile;
		}
		public void setPrivateKeyFile(String privateKeyFile) {
			this.privateKeyFile = privateKeyFile;
		}
		public String getOldPath() {
			return oldPath;
		}
		public void setOldPath(String oldPath) {
			this.oldPath = oldPath;
		}
		public boolean isRecurse() {
			return recurse;
		}
		public void setRecurse(boolean recurse) {
			this.recurse = recurse;
		}
		public void setSleepEnabled(boolean sleepEnabled) {
			this.sleepEnabled = sleepEnabled;
		}
		public boolean isSleepEnabled() {
			return sleepEnabled;
		}
		public boolean isDeleteAfterReceive() {
			return deleteAfterReceive;
		}
		public void setDeleteAfterReceive(boolean deleteAfterReceive) {
			this.deleteAfterReceive = deleteAfterReceive;
		}

	}
}
