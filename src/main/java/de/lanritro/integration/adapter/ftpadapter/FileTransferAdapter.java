/*
 * Exposes eight file operations and forwards each one, through a private do method, to one
 * TransferType chosen from the configured protocol. init registers licence details with the
 * transfer library and then builds that TransferType, so init must run before any operation, since
 * transferType stays null until then. getConfigurationBean hands out the same bean object that
 * init reads, so its values must be set before init.
 */
package de.lanritro.integration.adapter.ftpadapter;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.util.license.License;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.ProjectExplorer;

/**
 * This adapter can list, create, send, append, receive, move and delete files &
 * directories from remote file systems following the Transfer Protocols: FTP, SFTP & FTPS
 *
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "FTP Connector",
    category = "Communication",
    description = "Reads and writes files and creates directories that are located on a remote file system. It allows to easily perform actions "
        + "such as listing, moving, copying and deleting files or directories",
        configurationBeanClass = ConfigurationBean.class,
        version = "1.0.0")
@AdapterIcon(icon16 = "/ftpAdapter/icon_16.png", icon24 = "/ftpAdapter/icon_24.png", icon32 = "/ftpAdapter/icon_32.png", icon48 = "/ftpAdapter/icon_48.png")
public class FileTransferAdapter extends BaseAdapter {

    /**
     * Created eagerly, so getConfigurationBean never returns null.
     */
    private ConfigurationBean confBean = new ConfigurationBean();
    private TransferType<?> transferType;

    /**
     * Operation names passed to AdapterOperation, one for each public operation method below.
     */
    protected static final String LIST = "List";
    protected static final String SEND = "Send File";
    protected static final String APPEND = "Append File";
    protected static final String RECEIVE = "Receive File";
    protected static final String DELETE = "Delete File";
    protected static final String MOVE = "Move";
    protected static final String CREATE_FOLDER = "Create Folder";
    protected static final String DELETE_FOLDER = "Delete Folder";

    @Override
    public void init(Status status, long actionId, ProjectExplorer projectExplorer) throws AdapterException {
        // Licence details are registered before initializeAccessType creates any client object
        // from the transfer library.
        License.setLicenseDetails("ExampleLicensee", "LICENSE_KEY_PLACEHOLDER");

        try {
            // The protocol is read once here; changing it in the bean afterwards does not switch
            // the TransferType until init runs again.
            this.transferType = initializeAccessType();
        } catch (FTPException e) {
            // Only the message is kept; the FTPException is not attached as the cause.
            throw new AdapterExecutionException(e.getMessage());
        }
    }

    @Override
    public Object getConfigurationBean() {
        return confBean;
    }

    /**
     * Returns the JAXB wrapper rather than an X4Document, unlike the other operations.
     */
    @AdapterOperation(name = LIST)
    public EntriesListWrapper list() {
        return doList();
    }

    @AdapterOperation(name = SEND)
    public X4Document send(X4Document input) {
        return doSend(input);
    }

    @AdapterOperation(name = APPEND)
    public X4Document append(X4Document input) {
        return doAppend(input);
    }

    @AdapterOperation(name = RECEIVE)
    public X4Document receive() {
        return doReceive();
    }

    @AdapterOperation(name = DELETE)
    public X4Document delete(X4Document input) {
        return doDelete(input);
    }

    @AdapterOperation(name = MOVE)
    public X4Document move(X4Document input) {
        return doMove(input);
    }

    @AdapterOperation(name = CREATE_FOLDER)
    public X4Document createFolder(X4Document input) {
        return doCreateFolder(input);
    }

    @AdapterOperation(name = DELETE_FOLDER)
    public X4Document deleteFolder(X4Document input) {
        return doDeleteFolder(input);
    }

    /**
     * The do methods add no logic; each calls the matching TransferType method, which decides how
     * the operation runs for the protocol.
     */
    private EntriesListWrapper doList() {
        return transferType.doList();
    }

    private X4Document doSend(X4Document input) {
        return transferType.doSend(input);
    }

    private X4Document doAppend(X4Document input) {
        return transferType.doAppend(input);
    }

    private X4Document doReceive() {
        return transferType.doReceive();
    }

    private X4Document doDelete(X4Document input) {
        return transferType.doDelete(input);
    }

    private X4Document doMove(X4Document input) {
        return transferType.doMove(input);
    }

    private X4Document doCreateFolder(X4Document input) {
        return transferType.doCreateFolder(input);
    }

    private X4Document doDeleteFolder(X4Document input) {
        return transferType.doDeleteFolder(input);
    }

    /**
     * getProtocol throws on a missing or unknown protocol text before the switch, so the default
     * branch is reached only by a constant without a case. Of the three constructors, only the
     * FTPS one declares FTPException.
     */
    private TransferType<?> initializeAccessType() throws FTPException {
        switch (confBean.getProtocol()) {
            case FTP:
                return new FTP(confBean);
            case SFTP:
                return new SFTP(confBean);
            case FTPS:
                return new FTPS(confBean);
            default:
                throw new UnsupportedOperationException("Unkown ftp protocol: " + confBean.getProtocol());
        }
    }
}
