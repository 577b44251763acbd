// Stand-in for the remote hosts the adapters talk to: Apache FtpServer (FTP, FTPS explicit and
// implicit) and Apache MINA SSHD (SFTP), all on 127.0.0.1, one user, one served folder.
package servers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public final class FileServers implements AutoCloseable {
  private static final String KEYSTORE_PASSWORD = "changeit";

  private final Map<String, String> settings;
  private FtpServer ftpServer;
  private SshServer sshServer;

  private FileServers(Map<String, String> settings) {
    this.settings = settings;
  }

  /** The settings with their defaults, each overridden by a name=value argument. */
  public static Map<String, String> settings(String... args) {
    Map<String, String> settings = new LinkedHashMap<>();
    settings.put("user", "x4");
    settings.put("password", "secret");
    settings.put("root", "target/fileservers/root");
    settings.put("keys", "target/fileservers");
    settings.put("ftp", "2121");
    settings.put("ftps", "2990");
    settings.put("ftpsImplicit", "2991");
    settings.put("sftp", "2222");
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq < 0 || !settings.containsKey(arg.substring(0, eq))) {
        throw new IllegalArgumentException("unknown argument " + arg + ", known: " + settings.keySet());
      }
      settings.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    return settings;
  }

  public static FileServers start(Map<String, String> settings) throws Exception {
    FileServers servers = new FileServers(settings);
    Files.createDirectories(servers.root());
    Files.createDirectories(servers.keys());
    servers.startFtp();
    servers.startSftp();
    return servers;
  }

  public static void main(String[] args) throws Exception {
    FileServers servers = start(settings(args));
    servers.settings.forEach((name, value) -> System.out.println(name + "=" + value));
    System.out.println("FTPS certificate: " + servers.certificatePem());
    System.out.println("SFTP known_hosts: " + servers.knownHosts());
    System.out.println("SFTP authorized keys: " + servers.authorizedKeys());
    System.out.println("Serving " + servers.root().toAbsolutePath() + " on 127.0.0.1; stop with Ctrl-C.");
    Thread.currentThread().join();
  }

  public Path root() {
    return Paths.get(settings.get("root"));
  }

  public Path keys() {
    return Paths.get(settings.get("keys"));
  }

  /** The self-signed certificate of the FTPS listeners, as PEM. */
  public Path certificatePem() {
    return keys().resolve("ftps-cert.pem");
  }

  /** A known_hosts file with the SFTP server's host key. */
  public Path knownHosts() {
    return keys().resolve("known_hosts");
  }

  /** The public keys that may log in over SFTP, one OpenSSH line each. */
  public Path authorizedKeys() {
    return keys().resolve("authorized_keys");
  }

  public int port(String name) {
    return Integer.parseInt(settings.get(name));
  }

  private void startFtp() throws Exception {
    Path keystore = keys().resolve("ftps.jks");
    if (!Files.exists(keystore)) {
      keytool("-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.toString(),
          "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-storetype", "JKS");
      Files.deleteIfExists(certificatePem());
    }
    if (!Files.exists(certificatePem())) {
      keytool("-exportcert", "-rfc", "-alias", "ftps", "-keystore", keystore.toString(), "-storepass", KEYSTORE_PASSWORD,
          "-file", certificatePem().toString());
    }
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(keystore.toFile());
    ssl.setKeystorePassword(KEYSTORE_PASSWORD);

    FtpServerFactory factory = new FtpServerFactory();
    factory.addListener("default", listener(port("ftp"), null, false));
    factory.addListener("ftps", listener(port("ftps"), ssl, false));
    factory.addListener("ftpsImplicit", listener(port("ftpsImplicit"), ssl, true));

    BaseUser user = new BaseUser();
    user.setName(settings.get("user"));
    user.setPassword(settings.get("password"));
    user.setHomeDirectory(root().toAbsolutePath().toString());
    user.setAuthorities(List.of(new WritePermission()));
    factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    factory.getUserManager().save(user);

    ftpServer = factory.createServer();
    ftpServer.start();
  }

  private static org.apache.ftpserver.listener.Listener listener(int port, SslConfigurationFactory ssl, boolean implicit) {
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(port);
    if (ssl != null) {
      listener.setSslConfiguration(ssl.createSslConfiguration());
      listener.setImplicitSsl(implicit);
    }
    return listener.createListener();
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>();
    command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (process.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + command);
    }
  }

  private void startSftp() throws Exception {
    sshServer = SshServer.setUpDefaultServer();
    sshServer.setHost("127.0.0.1");
    sshServer.setPort(port("sftp"));
    SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(keys().resolve("hostkey.ser"));
    hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
    hostKey.setKeySize(2048);
    sshServer.setKeyPairProvider(hostKey);

    // j2ssh 0.2.9 knows only these old algorithms: offered beside the defaults
    List<KeyExchangeFactory> kex = new ArrayList<>(sshServer.getKeyExchangeFactories());
    kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1));
    sshServer.setKeyExchangeFactories(kex);
    List<NamedFactory<Cipher>> ciphers = new ArrayList<>(sshServer.getCipherFactories());
    ciphers.add(BuiltinCiphers.blowfishcbc);
    ciphers.add(BuiltinCiphers.tripledescbc);
    sshServer.setCipherFactories(ciphers);
    List<NamedFactory<Mac>> macs = new ArrayList<>(sshServer.getMacFactories());
    if (!macs.contains(BuiltinMacs.hmacsha1)) {
      macs.add(BuiltinMacs.hmacsha1);
    }
    sshServer.setMacFactories(macs);
    List<NamedFactory<Signature>> signatures = new ArrayList<>(sshServer.getSignatureFactories());
    if (!signatures.contains(BuiltinSignatures.rsa)) {
      signatures.add(BuiltinSignatures.rsa);
    }
    sshServer.setSignatureFactories(signatures);

    String user = settings.get("user");
    String password = settings.get("password");
    sshServer.setPasswordAuthenticator((name, given, session) -> user.equals(name) && password.equals(given));
    AuthorizedKeysAuthenticator authorized = new AuthorizedKeysAuthenticator(authorizedKeys());
    sshServer.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && authorized.authenticate(name, key, session));
    sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root().toAbsolutePath()));
    sshServer.start();

    String hostKeyLine = PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic());
    Files.writeString(knownHosts(), "127.0.0.1 " + hostKeyLine + "\n[127.0.0.1]:" + port("sftp") + " " + hostKeyLine + "\n");
  }

  @Override
  public void close() throws Exception {
    if (ftpServer != null) {
      ftpServer.stop();
    }
    if (sshServer != null) {
      sshServer.stop(true);
    }
  }
}
