/*
 * Holds the adapter's settings as strings and an integer, each annotated with parameter metadata,
 * and converts the choice fields to enums on demand. Protocol, connect mode, newline format and
 * host validation have no string getter. Callers read them through the enum getters, which
 * upper-case the stored text and look up the constant, so the allowed value strings must match
 * constant names apart from case. FileTransferAdapter picks its transfer class from getProtocol,
 * and the transfer classes pass these getter results to ClientConnections.
 */
package de.lanritro.integration.adapter.ftpadapter;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * This Class contains the configuration parameters for the adapter
 *
 */
public class ConfigurationBean {
    /**
     * Except for the two host validation flags, each value upper-cases to an enum constant name,
     * for example "passiv" becomes PASSIV.
     */
    private static final String FTP = "ftp";
    private static final String FTPS = "ftps";
    private static final String SFTP = "sftp";
    private static final String PASSIV = "passiv";
    private static final String ACTIVE = "active";
    private static final String NONE = "none";
    private static final String AUTO = "auto";
    private static final String WINDOWS = "windows";
    private static final String UNIX = "unix";
    private static final String HOST_VALIDATION_FALSE = "false";
    private static final String HOST_VALIDATION_TRUE = "true";

    /**
     * Constant names must equal the upper-cased protocol strings; ClientConnections and
     * FileTransferAdapter switch on these constants.
     */
    protected enum Protocol {
        FTP,
        FTPS,
        SFTP,
    }

    /**
     * ClientConnections maps ACTIVE to the library's active mode and PASSIV to passive.
     */
    protected enum ConnectionMode {
        PASSIV,
        ACTIVE,
    }

    protected enum NewLineFormat {
        NONE,
        AUTO,
        WINDOWS,
        UNIX,
    }

    /**
     * NONE turns server checks off in ClientConnections; PUBLIC and SELF both turn them on and are
     * handled the same way there.
     */
    protected enum HostValidation {
        NONE,
        PUBLIC,
        SELF,
    }

    /**
     * "sftp" becomes "SFTP" and then Protocol.SFTP. A null field throws NullPointerException, and
     * any other text throws IllegalArgumentException from valueOf.
     */
    public Protocol getProtocol() {
        return Protocol.valueOf(protocol.toUpperCase());
    }

    /**
     * Parsed the same way, for example "auto" gives AUTO; a null field throws because toUpperCase
     * runs first.
     */
    public NewLineFormat getNewLineFormat() {
        return NewLineFormat.valueOf(addNewline.toUpperCase());
    }

    /**
     * The two flag values are checked first and ignore case: "false" gives NONE and "True" gives
     * PUBLIC. Anything else is looked up by name, so the default "none" gives NONE and "self"
     * gives SELF. Null fails both checks and then throws NullPointerException.
     */
    public HostValidation getHostValidation() {
        if (HOST_VALIDATION_FALSE.equalsIgnoreCase(hostValidationEnabled)) return HostValidation.NONE;
        if (HOST_VALIDATION_TRUE.equalsIgnoreCase(hostValidationEnabled)) return HostValidation.PUBLIC;
        return HostValidation.valueOf(hostValidationEnabled.toUpperCase());
    }

    /**
     * "passiv" gives PASSIV and "active" gives ACTIVE; "passive" throws IllegalArgumentException,
     * since no constant has that name.
     */
    public ConnectionMode getConnectionMode() {
        return ConnectionMode.valueOf(connectMode.toUpperCase());
    }

    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "host",
        description = "Host",
        optional = false)
    private String host;

    /**
     * The default of 21 applies whichever protocol is chosen.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.INTEGER,
            displayName = "port",
            description = "The port to connect to. Usual ports are 21 for FTP, 22 for SFTP and FTPS can often be found on 21 or 990.",
            optional = false,
            defaultValue = "21")
        private Integer port;

    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
            displayName = "user",
            description = "User",
            optional = false)
        private String user;

    @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD,
            displayName = "password",
            description = "Password",
            optional = false)
        private String password;

    /**
     * Used by List as the directory to read: FTP passes it straight to dirDetails, while FTPS and
     * SFTP change into it first.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
            displayName = "path",
            description = "Path to the file/directory",
            optional = false)
        private String path;

    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
            displayName = "targetPath",
            description = "Target path of the file/directory used in operation 'Move'",
            optional = true)
        private String targetPath;

    /**
     * Stored as text and read only through getProtocol, which fixes the transfer class and the
     * client type.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
            displayName = "protocol",
            description = "Protocol to use for the File Transfer.",
            optional = false,
            defaultValue = FTP)
        @AllowedPropertiesValue({
            @AllowedPropertyValue(displayName = "FTP", value = FTP),
            @AllowedPropertyValue(displayName = "FTPS", value = FTPS),
            @AllowedPropertyValue(displayName = "SFTP", value = SFTP),
        })
        private String protocol;

    /**
     * The default "passiv" parses to PASSIV, which means passive mode. ClientConnections applies
     * it only to FTP and FTPS, though it is still part of the cache key for SFTP.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
            displayName = "connectMode",
            description = "Connection mode.",
            optional = false,
            defaultValue = PASSIV)
        @AllowedPropertiesValue({
            @AllowedPropertyValue(displayName = "Passive", value= PASSIV),
            @AllowedPropertyValue(displayName = "Active", value= ACTIVE),
        })
        private String connectMode;

    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
            displayName = "nameFilter",
            description = "Filter for the Operation 'List' that applies to file names",
            optional = true)
        private String nameFilter;

    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
            displayName = "add newline",
            description = "Adds a newline before the new data is appended (Only works for the 'Append File' operation)",
            optional = true,
            defaultValue = NONE)
        @AllowedPropertiesValue({
            @AllowedPropertyValue(displayName = "None", value = NONE),
            @AllowedPropertyValue(displayName = "Auto", value = AUTO),
            @AllowedPropertyValue(displayName = "Windows", value = WINDOWS),
            @AllowedPropertyValue(displayName = "Unix", value = UNIX),
        })
        private String addNewline;

    /**
     * The default "none" is not one of the two listed values but still parses, to NONE. "true" and
     * "false" are handled before the name lookup.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY,
            displayName = "hostValidationEnabled",
            description = "Sets the flag controlling whether or not hosts will be validated. Note that it is unwise to disable host validation except when testing.",
            optional = false,
            defaultValue = NONE)
        @AllowedPropertiesValue({
            @AllowedPropertyValue(displayName = "False", value = HOST_VALIDATION_FALSE),
            @AllowedPropertyValue(displayName = "True", value = HOST_VALIDATION_TRUE),
        })
        private String hostValidationEnabled;

    /**
     * For SFTP this is a known-hosts file, loaded when validation is on; for FTPS it is an
     * optional PEM file added to the default trust store. It is also part of the cache key.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
            displayName = "hostValidationFile",
            description = "Path to hosts public key file.",
            optional = true)
        private String hostValidationFile;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setConnectMode(String mode) {
        this.connectMode = mode;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    public String getAddNewline() {
        return addNewline;
    }

    public void setAddNewline(String addNewline) {
        this.addNewline = addNewline;
    }

    public void setHostValidationEnabled(String hostValidationEnabled) {
        this.hostValidationEnabled = hostValidationEnabled;
    }

    public String getHostValidationFile() {
        return hostValidationFile;
    }

    public void setHostValidationFile(String hostValidationFile) {
        this.hostValidationFile = hostValidationFile;
    }

}
