/*
 * Exposes FTP, FTPS and SFTP file transfers as an adapter whose operations take and return
 * X4Document. The framework fills the nested Configuration bean through its setters, which turn
 * text into typed values and fall back to defaults for blank or unknown modes. init then chooses
 * one of three TransferOperations implementations from the protocol string and hands it the same
 * bean and the Status. Each annotated operation method forwards its input unchanged to that
 * client, so init must run before any operation. The configuration instance lives as long as the
 * adapter and is shared with whichever client init creates.
 */
package de.lanritro.integration.adapter.transferadapter;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.util.license.License;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.annotations.TransferAdapterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.transferadapter.impl.FTPSTransferAdapter;
import de.lanritro.integration.adapter.transferadapter.impl.FTPTransferAdapter;
import de.lanritro.integration.adapter.transferadapter.impl.SFTPTransferAdapter;
import de.lanritro.integration.adapter.transferadapter.impl.TransferMode;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurationBeanClass named here is Configuration, the same type getConfigurationBean
 * returns, so the bean the framework describes and the bean it fills are the same type.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "FTP Connector (Advanced)", category = "Communication", description = "Transfer data via FTP, FTPS or SFTP.", configurationBeanClass = TransferAdapter.Configuration.class, version = "1.0.0")
@TransferAdapterIcon
public class TransferAdapter implements Adapter, Serializable {
	private static final long		serialVersionUID	= -5347090578213017068L;

	/**
	 * Static so that the static nested Configuration class can log its fallbacks from inside its
	 * setters.
	 */
	private static final Logger		LOGGER				= LoggerFactory.getLogger(TransferAdapter.class);

	/**
	 * Created with the adapter and never replaced. The framework writes settings into it through
	 * getConfigurationBean, and init passes this same instance to the chosen client, so settings
	 * applied before init reach that client.
	 */
	private final Configuration		configuration		= new Configuration();

	/**
	 * These three strings serve both as the allowed values of the protocol parameter and as the
	 * keys init compares against. Changing one changes both the offered choice and the dispatch.
	 */
	public static final String		PROTOCOL_FTP		= "FTP";
	public static final String		PROTOCOL_FTPS		= "FTPS";
	public static final String		PROTOCOL_SFTP		= "SFTP";

	/**
	 * Assigned only in init, and every operation method dereferences it, so operations depend on
	 * init having run first. The wildcard lets it hold any of the three implementations whatever
	 * their client type.
	 */
	private TransferOperations<?>	client;

	/**
	 * No teardown happens here; client and configuration are left as they are.
	 */
	@Override
	public void cleanup() throws AdapterException {
	}

	/**
	 * Returns the live bean, not a copy, so setters called on the result change this adapter's
	 * configuration.
	 */
	@Override
	public Object getConfigurationBean() {
		return configuration;
	}

	/**
	 * Registers the transfer library's license details, then selects the implementation by exact,
	 * case-sensitive comparison of the protocol with the three constants; for example, "SFTP"
	 * yields an SFTPTransferAdapter. Only the configuration and status are passed on; the long
	 * parameter is not read.
	 */
	@Override
	public void init(final Status status, final long unused) throws AdapterException {
		// register the license of the FTP client library
		License.setLicenseDetails("ExampleLicensee", "LICENSE-KEY-PLACEHOLDER");

		if (configuration.getProtocol().equals(PROTOCOL_FTP)) {
			client = new FTPTransferAdapter(configuration, status);
		} else if (configuration.getProtocol().equals(PROTOCOL_FTPS)) {
			client = new FTPSTransferAdapter(configuration, status);
		} else if (configuration.getProtocol().equals(PROTOCOL_SFTP)) {
			client = new SFTPTransferAdapter(configuration, status);
		}
	}

	/**
	 * This configuration bean is used to define the configuration parameters of
	 * the Adapter.
	 */
	public static class Configuration {

		/**
		 * Required text parameter with no default; setHost stores it as given.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "host",
				description = "Host",
				optional = false)
		private String							host;

		/**
		 * Declared INTEGER to the framework but filled through setPort(String). The field has no
		 * initializer, so it stays null until setPort is called, whatever the annotation default
		 * says.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.INTEGER,
				displayName = "port",
				description = "The port to connect to. Usual ports are 21 for FTP, 22 for SFTP and FTPS can often be found on 21 or 990.",
				optional = false,
				defaultValue = "21")
		private Integer							port;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "login",
				description = "Login",
				optional = false)
		private String							login;

		@AdapterParameter(
				dataType = AdapterParameterDataType.PASSWORD,
				displayName = "password",
				description = "Password",
				optional = false)
		private String							password;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "accountInfo",
				description = "accountInfo as defined in the FTP",
				optional = true)
		private String							accountInfo;

		/**
		 * The override sets the parameter id to "loginCommandsUrl", which matches the
		 * getLoginCommandsUrl and setLoginCommandsUrl accessors, while the field keeps the name
		 * loginCommandsPath. Keep the id and the accessor names aligned when renaming.
		 */
		@AdapterParameterIdOverride("loginCommandsUrl")
		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "loginCommandsUrl",
				description = "url to login commands xml - used instead of user/password",
				optional = true)
		private String							loginCommandsPath;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "filter",
				description = "Filter for multiple files (wildcards allowed)",
				optional = true)
		private String							filter;

		/**
		 * Primitive boolean, so it is false until set, which equals its annotation default. The
		 * same holds for the other boolean flags without an initializer.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "multipleFiles",
				description = "Handle multiple files from directory to directory",
				optional = true,
				defaultValue = "false")
		private boolean							multipleFiles;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "append",
				description = "Appending to file, only for send operation",
				optional = true,
				defaultValue = "false")
		private boolean							append;

		/**
		 * Stored as given; this class neither checks nor creates the directory.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "localPath",
				description = "Path to local directory for directoryMode.",
				optional = true)
		private String							localPath;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "directoryMode",
				description = "For copying / moving files from directory to directory",
				optional = true,
				defaultValue = "false")
		private boolean							directoryMode;

		/**
		 * Initialised to BINARY so that the field equals the annotation default even before
		 * setTransferMode runs. The allowed values are spelled as TransferMode constant names
		 * because the setter converts them with valueOf.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.ARRAY,
				displayName = "transferMode",
				description = "Transfer mode.",
				optional = true,
				defaultValue = "BINARY")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "BINARY", value = "BINARY"), @AllowedPropertyValue(displayName = "TEXT", value = "TEXT") })
		private TransferMode					transferMode			= TransferMode.BINARY;

		/**
		 * The offered values PASSIVE and ACTIVE are not the library's constant names;
		 * setConnectMode maps them, and PASSIVE becomes FTPConnectMode.PASV, which is also the
		 * initial value.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.ARRAY,
				displayName = "connectMode",
				description = "Connection mode.",
				optional = true,
				defaultValue = "PASSIVE")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "PASSIVE", value = "PASSIVE"), @AllowedPropertyValue(displayName = "ACTIVE", value = "ACTIVE") })
		private FTPConnectMode					connectMode				= FTPConnectMode.PASV;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "remotePath",
				description = "Path to remote directory",
				optional = true)
		private String							remotePath;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "documentname",
				description = "Name of one remote file/directory for operation.",
				optional = true)
		private String							documentname;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "oldDocumentname",
				description = "Name of old remote file/directory for operation.",
				optional = true)
		private String							oldDocumentname;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "oldPath",
				description = "Path to old remote path (for move operation)",
				optional = true)
		private String							oldPath;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "recurse",
				description = "Enable recursion (include inner files) for multiple files mode, and for delete directories.",
				optional = true,
				defaultValue = "false")
		private boolean							recurse;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "deleteAfterReceive",
				description = "Delete remote file after it was received.",
				optional = true,
				defaultValue = "false")
		private boolean							deleteAfterReceive;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "deleteAfterSend",
				description = "Delete local file after it was sent.",
				optional = true,
				defaultValue = "false")
		private boolean							deleteAfterSend;

		@AdapterParameter(
				dataType = AdapterParameterDataType.INTEGER,
				displayName = "maxTransferRate",
				description = "Set the maximum transfer rates in bytes per sec.",
				optional = true)
		private Integer							maxTransferRate;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "sleepEnabled",
				description = "Set sleeping enabled to be on or off for multipleFiles",
				optional = true,
				defaultValue = "false")
		private boolean							sleepEnabled;

		/**
		 * Null until setSleepTime receives non-blank text; no default is declared on this field.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.INTEGER,
				displayName = "sleepTime",
				description = "Set the time to sleep between files.",
				optional = true)
		private Integer							sleepTime;

		/**
		 * Set from text through string2Integer, so unset or blank input leaves it null, not 0.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.INTEGER,
				displayName = "timeOut",
				description = "Set the TCP timeout on the underlying socket(s). The default is 0 meaning that the connection never times out.",
				optional = true)
		private Integer							timeOut;

		/**
		 * Required flag initialised to true to match its annotation default, so validation is on
		 * unless setHostValidationEnabled(false) is called.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "hostValidationEnabled",
				description = "Sets the flag controlling whether or not hosts will be validated. Note that it is unwise to disable host validation except when testing.",
				optional = false,
				defaultValue = "true")
		private boolean							hostValidationEnabled	= true;

		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "implicitFTPS",
				description = "Sets flag FTPS implicit SSL/TLS connection.",
				optional = true,
				defaultValue = "false")
		private boolean							implicitFTPS			= false;

		/**
		 * Holds the value strings, not the display names: choosing Explicit_TLS_C stores "TLS-C".
		 * It starts as "TLS" to match the default. setSecurityMechanism stores whatever it
		 * receives without checking it against this list.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.ARRAY,
				displayName = "securityMechanism",
				description = "Set the security mechanism.",
				optional = false,
				defaultValue = "TLS")
		@AllowedPropertiesValue({
				@AllowedPropertyValue(displayName = "Explicit_TLS", value = "TLS"),
				@AllowedPropertyValue(displayName = "Explicit_SSL", value = "SSL"),
				@AllowedPropertyValue(displayName = "Explicit_TLS_C", value = "TLS-C"),
				@AllowedPropertyValue(displayName = "Implicit_PRIVATE", value = "P"),
				@AllowedPropertyValue(displayName = "Implicit_CLEAR", value = "C")
		})
		private String							securityMechanism		= "TLS";

		/**
		 * Both key file settings are plain path strings; this class never opens or checks the
		 * files.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "privateKeyFile",
				description = "Path to a file containing the private key.",
				optional = true)
		private String							privateKeyFile;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "hostsFileName",
				description = "Path to hosts public key file.",
				optional = true)
		private String							hostsFileName;

		/**
		 * No initializer, so it is null until setProtocol runs. init reads it to pick the
		 * implementation, and the allowed values reuse the PROTOCOL_ constants.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.ARRAY,
				displayName = "protocol",
				description = "Protocol that will be used by Transfer Adapter.",
				optional = false,
				defaultValue = "FTP")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "FTP", value = PROTOCOL_FTP), @AllowedPropertyValue(displayName = "FTPS", value = PROTOCOL_FTPS), @AllowedPropertyValue(displayName = "SFTP", value = PROTOCOL_SFTP) })
		private String							protocol;

		/**
		 * False unless set. The proxy fields below keep their unset values (null) unless their own
		 * setters are called, whatever this flag holds.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.BOOLEAN,
				displayName = "useProxy",
				description = "Sets flag using whether or not proxy.",
				optional = true,
				defaultValue = "false")
		private boolean							useProxy;

		@AdapterParameter(
				dataType = AdapterParameterDataType.ARRAY,
				displayName = "proxyType",
				description = "Proxy type.",
				optional = true,
				defaultValue = "HTTP")
		@AllowedPropertiesValue({ @AllowedPropertyValue(displayName = "HTTP", value = "HTTP"), @AllowedPropertyValue(displayName = "SOCKS4", value = "SOCKS4"), @AllowedPropertyValue(displayName = "SOCKS5", value = "SOCKS5") })
		private String							proxyType;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "proxyAddress",
				description = "Address of the proxy.",
				optional = true)
		private String							proxyAddress;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "proxyPublicAddress",
				description = "Public address of the proxy.",
				optional = true)
		private String							proxyPublicAddress;

		/**
		 * Converted from text like port, through string2Integer.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.INTEGER,
				displayName = "proxyPort",
				description = "Proxy port.",
				optional = true)
		private Integer							proxyPort;

		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "proxyUsername",
				description = "Proxy username.",
				optional = true)
		private String							proxyUsername;

		@AdapterParameter(
				dataType = AdapterParameterDataType.PASSWORD,
				displayName = "proxyPassword",
				description = "Proxy password.",
				optional = true)
		private String							proxyPassword;

		/**
		 * No initializer; the value is null until setControlEncoding accepts a non-blank encoding
		 * name.
		 */
		@AdapterParameter(
				dataType = AdapterParameterDataType.STRING,
				displayName = "controlEncoding",
				description = "The encoding used for the control channel",
				optional = false,
				defaultValue = "UTF-8")
		private String							controlEncoding;

		public FTPConnectMode getConnectMode() {
			return connectMode;
		}

		/**
		 * Matches text case-insensitively: "active" gives ACTIVE and "Passive" gives PASV. Null,
		 * blank or any other text, such as "FOO", also gives PASV and logs the fallback at info
		 * level.
		 */
		public void setConnectMode(final String connectMode) {
			if (connectMode == null || connectMode.trim().length() == 0) {
				this.connectMode = FTPConnectMode.PASV;
				LOGGER.info("no connection mode set, falling back to PASSIVE");
			} else {
				if ("ACTIVE".equalsIgnoreCase(connectMode)) {
					this.connectMode = FTPConnectMode.ACTIVE;
				} else if ("PASSIVE".equalsIgnoreCase(connectMode)) {
					this.connectMode = FTPConnectMode.PASV;
				} else {
					this.connectMode = FTPConnectMode.PASV;
					LOGGER.info("unrecognized connection mode " + connectMode + ", falling back to PASSIVE.");
				}
			}
		}

		public TransferMode getTransferMode() {
			return transferMode;
		}

		/**
		 * Unlike setConnectMode, this is case-sensitive, because Enum.valueOf needs the exact
		 * constant name. "BINARY" is accepted, while "binary" throws IllegalArgumentException and
		 * falls back to BINARY. Null is handled before valueOf. Empty text is not trimmed and also
		 * falls back through the catch.
		 */
		public void setTransferMode(final String transferMode) {
			if (transferMode == null) {
				LOGGER.info("no transfermode set, falling back to binary");
				this.transferMode = TransferMode.BINARY;
			} else {
				try {
					this.transferMode = TransferMode.valueOf(transferMode);
				} catch (NullPointerException | IllegalArgumentException e) {
					LOGGER.info("unrecognized transfermode, falling back to binary");
					this.transferMode = TransferMode.BINARY;
				}
			}
		}

		/**
		 * Shared by the numeric setters. Null or whitespace-only text yields null, and "21" yields
		 * 21. Text that parseInt rejects, such as "abc" or " 21" with its leading space, raises
		 * NumberFormatException out of the calling setter.
		 */
		private Integer string2Integer(final String s) {
			Integer result = null;
			if (s != null && s.trim().length() > 0) {
				result = Integer.parseInt(s);
			}
			return result;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(final String protocol) {
			this.protocol = protocol;
		}

		public String getFilter() {
			return filter;
		}

		public void setFilter(final String filter) {
			this.filter = filter;
		}

		public boolean isMultipleFiles() {
			return multipleFiles;
		}

		public void setMultipleFiles(final boolean multipleFiles) {
			this.multipleFiles = multipleFiles;
		}

		public String getLocalPath() {
			return localPath;
		}

		public boolean isAppend() {
			return append;
		}

		public void setAppend(final boolean append) {
			this.append = append;
		}

		public void setLocalPath(final String localPath) {
			this.localPath = localPath;
		}

		public boolean isDirectoryMode() {
			return directoryMode;
		}

		public void setDirectoryMode(final boolean directoryMode) {
			this.directoryMode = directoryMode;
		}

		public String getOldDocumentname() {
			return oldDocumentname;
		}

		public void setOldDocumentname(final String oldDocumentName) {
			this.oldDocumentname = oldDocumentName;
		}

		public String getDocumentname() {
			return documentname;
		}

		public void setDocumentname(final String documentName) {
			this.documentname = documentName;
		}

		public String getHost() {
			return host;
		}

		public void setHost(final String host) {
			this.host = host;
		}

		public String getLogin() {
			return login;
		}

		public void setLogin(final String login) {
			this.login = login;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(final String password) {
			this.password = password;
		}

		public boolean isHostValidationEnabled() {
			return hostValidationEnabled;
		}

		public void setHostValidationEnabled(final boolean hostValidationEnabled) {
			this.hostValidationEnabled = hostValidationEnabled;
		}

		public Integer getPort() {
			return port;
		}

		/**
		 * Takes text, not an Integer, so null, blank and non-numeric input behave as described at
		 * string2Integer.
		 */
		public void setPort(final String port) {
			this.port = string2Integer(port);
		}

		public String getRemotePath() {
			return remotePath;
		}

		public void setRemotePath(final String remotePath) {
			this.remotePath = remotePath;
		}

		public Integer getMaxTransferRate() {
			return maxTransferRate;
		}

		public void setMaxTransferRate(final String maxTransferRate) {
			this.maxTransferRate = string2Integer(maxTransferRate);
		}

		public Integer getSleepTime() {
			return sleepTime;
		}

		public void setSleepTime(final String sleepTime) {
			this.sleepTime = string2Integer(sleepTime);
		}

		public Integer getTimeOut() {
			return timeOut;
		}

		public void setTimeOut(final String timeOut) {
			this.timeOut = string2Integer(timeOut);
		}

		public String getHostsFileName() {
			return hostsFileName;
		}

		public void setHostsFileName(final String hostsFileName) {
			this.hostsFileName = hostsFileName;
		}

		public String getPrivateKeyFile() {
			return privateKeyFile;
		}

		public void setPrivateKeyFile(final String privateKeyFile) {
			this.privateKeyFile = privateKeyFile;
		}

		public String getOldPath() {
			return oldPath;
		}

		public void setOldPath(final String oldPath) {
			this.oldPath = oldPath;
		}

		public boolean isRecurse() {
			return recurse;
		}

		public void setRecurse(final boolean recurse) {
			this.recurse = recurse;
		}

		public void setSleepEnabled(final boolean sleepEnabled) {
			this.sleepEnabled = sleepEnabled;
		}

		public boolean isSleepEnabled() {
			return sleepEnabled;
		}

		public boolean isDeleteAfterReceive() {
			return deleteAfterReceive;
		}

		public void setDeleteAfterReceive(final boolean deleteAfterReceive) {
			this.deleteAfterReceive = deleteAfterReceive;
		}

		public boolean isDeleteAfterSend() {
			return deleteAfterSend;
		}

		public void setDeleteAfterSend(final boolean deleteAfterSend) {
			this.deleteAfterSend = deleteAfterSend;
		}

		public boolean isImplicitFTPS() {
			return implicitFTPS;
		}

		public void setImplicitFTPS(final boolean implicitFTPS) {
			this.implicitFTPS = implicitFTPS;
		}

		public String getSecurityMechanism() {
			return securityMechanism;
		}

		public void setSecurityMechanism(final String securityMechanism) {
			this.securityMechanism = securityMechanism;
		}

		public boolean isUseProxy() {
			return useProxy;
		}

		public void setUseProxy(final boolean useProxy) {
			this.useProxy = useProxy;
		}

		public String getProxyType() {
			return proxyType;
		}

		public void setProxyType(final String proxyType) {
			this.proxyType = proxyType;
		}

		public String getProxyAddress() {
			return proxyAddress;
		}

		public void setProxyAddress(final String proxyAddress) {
			this.proxyAddress = proxyAddress;
		}

		public String getProxyPublicAddress() {
			return proxyPublicAddress;
		}

		public void setProxyPublicAddress(final String proxyPublicAddress) {
			this.proxyPublicAddress = proxyPublicAddress;
		}

		public Integer getProxyPort() {
			return proxyPort;
		}

		public void setProxyPort(final String proxyPort) {
			this.proxyPort = string2Integer(proxyPort);
		}

		public String getProxyUsername() {
			return proxyUsername;
		}

		public void setProxyUsername(final String proxyUsername) {
			this.proxyUsername = proxyUsername;
		}

		public String getProxyPassword() {
			return proxyPassword;
		}

		public void setProxyPassword(final String proxyPassword) {
			this.proxyPassword = proxyPassword;
		}

		public String getControlEncoding() {
			return this.controlEncoding;
		}

		/**
		 * Null or blank input is ignored rather than stored, so an encoding set earlier survives a
		 * later empty setting.
		 */
		public void setControlEncoding(final String controlEncoding) {
			if (controlEncoding != null && controlEncoding.trim().length() != 0) {
				this.controlEncoding = controlEncoding;
			}
		}

		public String getAccountInfo() {
			return accountInfo;
		}

		public void setAccountInfo(final String accountInfo) {
			this.accountInfo = accountInfo;
		}

		/**
		 * Accessors are named for the parameter id, not the field; see the override on
		 * loginCommandsPath.
		 */
		public String getLoginCommandsUrl() {
			return this.loginCommandsPath;
		}

		public void setLoginCommandsUrl(final String url) {
			this.loginCommandsPath = url;
		}
	}

	/**
	 * Each of the seven operation methods forwards the input document unchanged to the client
	 * chosen in init and returns that client's result. The annotation name is the label the
	 * operation carries, for example "Make directory" for doMkDir.
	 */
	@AdapterOperation(name = "List")
	public X4Document doList(final X4Document input) {
		return client.doList(input);
	}

	@AdapterOperation(name = "Send")
	public X4Document doSend(final X4Document input) {
		return client.doSend(input);
	}

	@AdapterOperation(name = "Receive")
	public X4Document doReceive(final X4Document input) {
		return client.doReceive(input);
	}

	@AdapterOperation(name = "Make directory")
	public X4Document doMkDir(final X4Document input) {
		return client.doMkDir(input);
	}

	@AdapterOperation(name = "Delete")
	public X4Document doDelete(final X4Document input) {
		return client.doDelete(input);
	}

	@AdapterOperation(name = "Delete directory")
	public X4Document doRmDir(final X4Document input) {
		return client.doRmDir(input);
	}

	@AdapterOperation(name = "Move")
	public X4Document doMove(final X4Document input) {
		// As with the other operations, no checks happen here before delegation.
		return client.doMove(input);
	}
}
