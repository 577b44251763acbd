/*
 * Keeps one logged-in FTP, SFTP or FTPS client for each distinct set of connection settings and
 * hands it to the transfer classes, which cast it to their own client type. getClient looks the
 * settings up in a Guava cache keyed by CacheKey. On a miss, createClient builds, connects and
 * authenticates a client of the requested protocol and stores it. Entries not read for one minute
 * expire, and the removal listener then sends quit to the server. All callers share the one
 * INSTANCE and therefore the same cache.
 */
package de.lanritro.integration.adapter.ftpadapter;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import de.lanritro.integration.adapter.ftpadapter.ConfigurationBean.ConnectionMode;
import de.lanritro.integration.adapter.ftpadapter.ConfigurationBean.HostValidation;
import de.lanritro.integration.adapter.ftpadapter.ConfigurationBean.Protocol;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientConnections {

  /**
   * Single shared instance that every transfer class calls getClient on, so adapter instances with
   * equal settings reuse one connection.
   */
  public static final ClientConnections INSTANCE = new ClientConnections();
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientConnections.class);
  /**
   * Each getIfPresent hit resets the one-minute timer. Guava runs expiry and the removal listener
   * during its own maintenance on reads and writes, not on a separate timer thread.
   */
  private Cache<CacheKey, FTPClientInterface> cache = CacheBuilder.newBuilder()
    .expireAfterAccess(1, TimeUnit.MINUTES)
    .removalListener(ClientConnections::removal)
    .build();

  /**
   * Synchronized so that the lookup and the create-and-put form one step: two threads asking for
   * the same settings get one client, and the second waits while the first connects.
   */
  public synchronized FTPClientInterface getClient(String host, Integer port, String user, String password, Protocol protocol,
    ConnectionMode connectMode, HostValidation hostValidationEnabled, String hostValidationFile)
    throws IOException, FTPException {

    // All eight arguments form the key, so the same host and user with a different password or
    // connect mode gets a separate connection.
    CacheKey key = new CacheKey(host, port, user, password, protocol, connectMode, hostValidationEnabled,
      hostValidationFile);
    // Returns null both when the key was never cached and when its entry has expired; either case
    // leads to a fresh client.
    FTPClientInterface cachedClient = cache.getIfPresent(key);
    if (cachedClient == null) {
      return createClient(key);
    } else {
      return cachedClient;
    }
  }

  /**
   * Builds a client for key.protocol and connects and authenticates it in the order each protocol
   * needs, then caches it under the same key. Any IOException or FTPException from connect or
   * login propagates before cache.put, so a failed attempt leaves nothing cached.
   */
  private FTPClientInterface createClient(CacheKey key) throws IOException, FTPException {

    switch (key.protocol) {
      case FTP:
        FTPClient client = new FTPClient();
        client.setRemoteHost(key.host);
        client.setRemotePort(key.port);
        client.setConnectMode(getConnectionMode(key.connectMode));
        // The control connection must be open before login can send the credentials.
        client.connect();
        client.login(key.user, key.password);
        cache.put(key, client);
        return client;
      case SFTP:
        SSHFTPClient sftpClient = new SSHFTPClient();
        sftpClient.setRemoteHost(key.host);
        sftpClient.setRemotePort(key.port);
        // Unlike the FTP and FTPS branches, SFTP credentials are set before connect and used by
        // it; no separate login call follows.
        sftpClient.setAuthentication(key.user, key.password);
        // PUBLIC and SELF both enable checking against the known-hosts file, and only NONE
        // disables it. The validator is configured before connect because the server key is
        // checked while connecting.
        if (key.hostValidationEnabled != HostValidation.NONE) {
          sftpClient.getValidator().loadKnownHosts(key.hostValidationFile);
          sftpClient.getValidator().setHostValidationEnabled(true);
        } else {
          sftpClient.getValidator().setHostValidationEnabled(false);
        }
        sftpClient.connect();
        cache.put(key, sftpClient);
        return sftpClient;
      case FTPS:
        SSLFTPClient ftpsClient = new SSLFTPClient();
        ftpsClient.setRemoteHost(key.host);
        ftpsClient.setRemotePort(key.port);
        ftpsClient.setConnectMode(getConnectionMode(key.connectMode));
        if (key.hostValidationEnabled != HostValidation.NONE) {
          // Both enabled modes trust the default Java key store, plus the PEM file when a path is
          // given; a null or empty path adds nothing.
          ftpsClient.getRootCertificateStore().importDefaultKeyStore();
          if (key.hostValidationFile != null && !key.hostValidationFile.isEmpty()) {
            ftpsClient.getRootCertificateStore().importPEMFile(key.hostValidationFile);
          }
          ftpsClient.setValidateServer(true);
        } else {
          ftpsClient.setValidateServer(false);
        }
        // Order matters: connect, then auth("TLS") switches the control channel to TLS, then
        // login, so the credentials are sent only after the switch.
        ftpsClient.connect();
        ftpsClient.auth("TLS");
        ftpsClient.login(key.user, key.password);
        cache.put(key, ftpsClient);
        return ftpsClient;

      // Reached only for a Protocol constant without a case above; the three current constants all
      // have one.
      default:
        throw new IllegalArgumentException("Could not establish connection, no protocol found: " + key.protocol);
    }
  }

  /**
   * ACTIVE maps to the library's active mode; PASSIV, and also null, fall through to passive.
   */
  private FTPConnectMode getConnectionMode(ConnectionMode connectMode) {

    if (connectMode == ConnectionMode.ACTIVE) {
      return FTPConnectMode.ACTIVE;
    }
    return FTPConnectMode.PASV;
  }

  /**
   * RemovalListener cannot throw checked exceptions, so failures from quit are logged rather than
   * passed on to the cache operation that triggered the removal.
   */
  private static void removal(RemovalNotification<CacheKey, FTPClientInterface> n) {

    try {
      n.getValue().quit();
    } catch (IOException | FTPException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * Value object of all connection settings, set only by the constructor. Equality over every
   * field decides whether a cached client may be reused.
   */
  private static final class CacheKey {
    private String host;
    private Integer port;
    private String user;
    private String password;
    private Protocol protocol;
    private ConnectionMode connectMode;
    private HostValidation hostValidationEnabled;
    private String hostValidationFile;

    public CacheKey(String host, Integer port, String user, String password, Protocol protocol,
      ConnectionMode connectMode, HostValidation hostValidationEnabled, String hostValidationFile) {
      this.host = host;
      this.port = port;
      this.user = user;
      this.password = password;
      this.protocol = protocol;
      this.connectMode = connectMode;
      this.hostValidationEnabled = hostValidationEnabled;
      this.hostValidationFile = hostValidationFile;
    }

    /**
     * A 31-based fold over the same eight fields that equals compares, with 0 for a null field, so
     * equal keys hash alike as the cache requires.
     */
    @Override
    public int hashCode() {

      final int prime = 31;
      int result = 1;
      result = prime * result + ((connectMode == null) ? 0 : connectMode.hashCode());
      result = prime * result + ((host == null) ? 0 : host.hashCode());
      result = prime * result + ((hostValidationEnabled == null) ? 0 : hostValidationEnabled.hashCode());
      result = prime * result + ((hostValidationFile == null) ? 0 : hostValidationFile.hashCode());
      result = prime * result + ((password == null) ? 0 : password.hashCode());
      result = prime * result + ((port == null) ? 0 : port.hashCode());
      result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
      result = prime * result + ((user == null) ? 0 : user.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {

      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CacheKey other = (CacheKey) obj;
      // Enum fields are compared by identity; the other fields use equals, where null matches only
      // null.
      if (connectMode != other.connectMode)
        return false;
      if (host == null) {
        if (other.host != null)
          return false;
      } else if (!host.equals(other.host))
        return false;
      if (hostValidationEnabled == null) {
        if (other.hostValidationEnabled != null)
          return false;
      } else if (!hostValidationEnabled.equals(other.hostValidationEnabled))
        return false;
      if (hostValidationFile == null) {
        if (other.hostValidationFile != null)
          return false;
      } else if (!hostValidationFile.equals(other.hostValidationFile))
        return false;
      if (password == null) {
        if (other.password != null)
          return false;
      } else if (!password.equals(other.password))
        return false;
      if (port == null) {
        if (other.port != null)
          return false;
      } else if (!port.equals(other.port))
        return false;
      if (protocol != other.protocol)
        return false;
      if (user == null) {
        if (other.user != null)
          return false;
      } else if (!user.equals(other.user))
        return false;
      return true;
    }
  }
}
