/*
 * Exercises TransferAdapter's operations over FTP, FTPS and SFTP against the shared test servers;
 * each test seeds a remote folder, runs one operation and checks both the rendered answer and the
 * files on disk. The run helper supplies host, login, password, protocol and port, and the test's
 * name=value pairs are applied after them. remotePath names the remote folder and documentname a
 * name or wildcard pattern, while directoryMode, multipleFiles, recurse and the delete-after flags
 * switch between single-file, local-folder and multi-file transfers. Seeded files hold "content of
 * " plus their relative name.
 */
package de.lanritro.integration.adapter.transferadapter;

import static de.lanritro.integration.adapter.Hosts.remote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.Hosts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferAdapterTest {
  @TempDir
  Path local;

  /** Runs an operation as X4Server does; name=value pairs go to the configuration. */
  private static String run(String protocol, String operation, String... namesAndValues) throws Exception {
    // Protocol names are upper case here; the server port is looked up by the lower-case name, so
    // FTP maps to ftp and SFTP to sftp.
    String port = protocol.equals("FTPS") ? "ftps" : protocol.toLowerCase();
    // TransferAdapter takes the user as "login", unlike FileTransferAdapter's "user".
    Map<String, String> common = Map.of("host", "127.0.0.1", "login", Hosts.USER, "password", Hosts.PASSWORD, "protocol", protocol,
        "port", String.valueOf(Hosts.servers().port(port)));
    return Hosts.runBean(new TransferAdapter(), operation, common, namesAndValues);
  }

  private Path input(String text) throws Exception {
    // The same input.txt is overwritten on each call, so a test must finish one run before it
    // writes the next input.
    return Files.writeString(local.resolve("input.txt"), text);
  }

  @Test
  void listGivesTheMatchingEntriesWithTheirAttributes() throws Exception {
    remote("ta-list", "ab.txt", "ac.xml", "abc.txt");
    // a?.t* needs exactly one character after a and then .t: ab.txt matches, abc.txt has two
    // characters there and ac.xml has the wrong extension.
    String out = run("FTP", "List", "remotePath=/ta-list", "documentname=a?.t*");
    // size is the length of the seeded content: "content of ab.txt" is 11 + 6 = 17 characters.
    assertTrue(out.contains("path=\"/ta-list/ab.txt\" size=\"17\" isDir=\"false\" isFile=\"true\">ab.txt</file>"), out);
    assertFalse(out.contains("abc.txt"), out);
    assertFalse(out.contains("ac.xml"), out);
    assertTrue(out.startsWith("answer:\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ftp><list><file created="), out);
  }

  @Test
  void sendWritesTheInputAndAppendsWhenAsked() throws Exception {
    Path folder = remote("ta-send");
    run("FTP", "Send", "remotePath=/ta-send", "documentname=a.txt", "input=" + input("one"));
    // append=true adds to the existing file instead of replacing it, which gives onetwo.
    run("FTP", "Send", "remotePath=/ta-send", "documentname=a.txt", "append=true", "input=" + input("two"));
    assertEquals("onetwo", Files.readString(folder.resolve("a.txt")));
  }

  @Test
  void sendInDirectoryModeSendsTheNamedLocalFile() throws Exception {
    Path folder = remote("ta-senddir");
    Files.writeString(local.resolve("a.txt"), "local");
    // In directory mode the named file is read from localPath instead of input, and
    // deleteAfterSend removes the local copy.
    run("FTP", "Send", "remotePath=/ta-senddir", "documentname=a.txt", "directoryMode=true", "localPath=" + local, "deleteAfterSend=true");
    assertEquals("local", Files.readString(folder.resolve("a.txt")));
    assertFalse(Files.exists(local.resolve("a.txt")));
  }

  @Test
  void sendMultipleFilesSendsTheMatchingFilesRecursivelyAndDeletesThem() throws Exception {
    Path folder = remote("ta-sendmulti");
    Files.createDirectories(local.resolve("sub"));
    Files.writeString(local.resolve("a.txt"), "a");
    Files.writeString(local.resolve("b.xml"), "b");
    Files.writeString(local.resolve("sub/c.txt"), "c");
    // With multipleFiles the filter chooses the local files, recurse walks into sub and keeps that
    // folder on the remote side, and only the sent files are deleted locally.
    String out = run("FTP", "Send", "remotePath=/ta-sendmulti", "directoryMode=true", "multipleFiles=true", "localPath=" + local, "filter=*.txt",
        "recurse=true", "deleteAfterSend=true");
    assertTrue(out.endsWith("status: OK\n"), out);
    assertEquals("a", Files.readString(folder.resolve("a.txt")));
    assertEquals("c", Files.readString(folder.resolve("sub/c.txt")));
    assertFalse(Files.exists(folder.resolve("b.xml")));
    assertFalse(Files.exists(local.resolve("a.txt")));
    assertFalse(Files.exists(local.resolve("sub/c.txt")));
    assertTrue(Files.exists(local.resolve("b.xml")));
  }

  @Test
  void receiveAnswersWithTheFirstMatchingFile() throws Exception {
    Path folder = remote("ta-receive", "a.txt", "b.txt");
    // a.* matches only a.txt here, so the answer is that file's content.
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", run("FTP", "Receive", "remotePath=/ta-receive", "documentname=a.*"));
    // Without directoryMode the answer is still just a.txt despite multipleFiles and a *.txt
    // filter, and deleteAfterReceive removes only that file, as the checks below show.
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", run("FTP", "Receive", "remotePath=/ta-receive", "documentname=a.txt",
        "multipleFiles=true", "filter=*.txt", "deleteAfterReceive=true"));
    assertFalse(Files.exists(folder.resolve("a.txt")));
    assertTrue(Files.exists(folder.resolve("b.txt")));
  }

  @Test
  void receiveInDirectoryModeWritesTheFileToTheLocalPath() throws Exception {
    remote("ta-receivedir", "a.txt");
    run("FTP", "Receive", "remotePath=/ta-receivedir", "documentname=a.*", "directoryMode=true", "localPath=" + local);
    assertEquals("content of a.txt", Files.readString(local.resolve("a.txt")));
  }

  @Test
  void receiveMultipleFilesFetchesTheMatchingFilesRecursivelyAndDeletesThem() throws Exception {
    Path folder = remote("ta-receivemulti", "a.txt", "b.xml", "sub/c.txt");
    // documentname=* takes every remote entry, the filter narrows it to .txt files, and recurse
    // fetches sub/c.txt into a matching local sub folder.
    String out = run("FTP", "Receive", "remotePath=/ta-receivemulti", "documentname=*", "directoryMode=true", "multipleFiles=true",
        "localPath=" + local, "filter=*.txt", "recurse=true", "deleteAfterReceive=true");
    assertTrue(out.endsWith("status: OK\n"), out);
    assertEquals("content of a.txt", Files.readString(local.resolve("a.txt")));
    assertEquals("content of sub/c.txt", Files.readString(local.resolve("sub/c.txt")));
    assertFalse(Files.exists(local.resolve("b.xml")));
    assertFalse(Files.exists(folder.resolve("a.txt")));
    assertFalse(Files.exists(folder.resolve("sub/c.txt")));
    assertTrue(Files.exists(folder.resolve("b.xml")));
  }

  @Test
  void makeDirectoryCreatesTheFolderAndReportsAnExistingOne() throws Exception {
    Path folder = remote("ta-mkdir");
    assertTrue(run("FTP", "Make directory", "remotePath=/ta-mkdir", "documentname=new").endsWith("status: OK\n"));
    assertTrue(Files.isDirectory(folder.resolve("new")));
    // Creating the same folder again is expected to end with TIMEOUT_EXCEED instead of OK.
    assertTrue(run("FTP", "Make directory", "remotePath=/ta-mkdir", "documentname=new").endsWith("status: TIMEOUT_EXCEED\n"));
  }

  @Test
  void deleteRemovesTheMatchingFilesRecursively() throws Exception {
    Path folder = remote("ta-delete", "a.txt", "b.xml", "sub/c.txt");
    // recurse carries the pattern into subfolders, so sub/c.txt goes along with a.txt.
    run("FTP", "Delete", "remotePath=/ta-delete", "documentname=*.txt", "recurse=true");
    assertFalse(Files.exists(folder.resolve("a.txt")));
    assertFalse(Files.exists(folder.resolve("sub/c.txt")));
    assertTrue(Files.exists(folder.resolve("b.xml")));
  }

  @Test
  void deleteDirectoryRemovesAnEmptyFolderAndRecursesWhenAsked() throws Exception {
    Path folder = remote("ta-rmdir", "full/a.txt", "full/sub/b.txt");
    Files.createDirectories(folder.resolve("empty"));
    run("FTP", "Delete directory", "remotePath=/ta-rmdir", "documentname=empty");
    assertFalse(Files.exists(folder.resolve("empty")));
    // Without recurse a folder with content stays and the status is ERROR; the call below then
    // removes the whole tree.
    assertTrue(run("FTP", "Delete directory", "remotePath=/ta-rmdir", "documentname=full").endsWith("status: ERROR\n"));
    run("FTP", "Delete directory", "remotePath=/ta-rmdir", "documentname=full", "recurse=true");
    assertFalse(Files.exists(folder.resolve("full")));
  }

  @Test
  void moveRenamesTheOldPathToTheRemotePath() throws Exception {
    Path folder = remote("ta-move", "a.txt");
    // The target folder is made first, so the move only has to rename into it.
    Files.createDirectories(folder.resolve("to"));
    // The source is oldPath plus oldDocumentname and the target is remotePath plus documentname.
    run("FTP", "Move", "oldPath=/ta-move", "oldDocumentname=a.txt", "remotePath=/ta-move/to", "documentname=b.txt");
    assertEquals("content of a.txt", Files.readString(folder.resolve("to/b.txt")));
  }

  @Test
  void textModeSendsLinesInTheServersFormAndBinaryAsTheyAre() throws Exception {
    Path folder = remote("ta-mode");
    // TEXT mode stores the lines with the server's \n ending, so a\r\nb arrives as a\nb, while
    // BINARY keeps the bytes as they are.
    run("FTP", "Send", "remotePath=/ta-mode", "documentname=text.txt", "transferMode=TEXT", "input=" + input("a\r\nb"));
    run("FTP", "Send", "remotePath=/ta-mode", "documentname=binary.txt", "transferMode=BINARY", "input=" + input("a\r\nb"));
    assertEquals("a\nb", Files.readString(folder.resolve("text.txt")));
    assertEquals("a\r\nb", Files.readString(folder.resolve("binary.txt")));
  }

  @Test
  void activeModeTransfersData() throws Exception {
    remote("ta-active", "a.txt");
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", run("FTP", "Receive", "remotePath=/ta-active", "documentname=a.txt", "connectMode=ACTIVE"));
  }

  @Test
  void loginCommandsReplaceLoginAndPasswordAndTheAccountFollows() throws Exception {
    remote("ta-commands", "a.txt");
    // The password is escaped because it goes into XML; the commands log in as the test user, so
    // the wrong login and password given below go unused.
    Path commands = Files.writeString(local.resolve("login.xml"),
        "<commands><command>USER " + Hosts.USER + "</command><command>PASS " + Hosts.PASSWORD.replace("&", "&amp;") + "</command></commands>");
    // The commands file is passed as a file: URL; accountInfo is set as well, and the receive must
    // still succeed.
    String out = run("FTP", "Receive", "remotePath=/ta-commands", "documentname=a.txt", "login=nobody", "password=none",
        "loginCommandsUrl=" + commands.toUri(), "accountInfo=billing");
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", out);
  }

  @Test
  void ftpsSendsAndReceivesWithServerValidation() throws Exception {
    remote("ta-ftps");
    String pem = "hostsFileName=" + Hosts.servers().certificatePem();
    run("FTPS", "Send", "remotePath=/ta-ftps", "documentname=a.txt", "hostValidationEnabled=true", pem, "input=" + input("secure"));
    assertEquals("answer:\nsecure\nstatus: OK\n", run("FTPS", "Receive", "remotePath=/ta-ftps", "documentname=a.txt", "hostValidationEnabled=true", pem));
  }

  @Test
  void implicitFtpsWithItsSecurityMechanism() throws Exception {
    remote("ta-implicit", "a.txt");
    for (String mechanism : new String[] {"P", "C"}) {
      // port= overrides the common port with the implicit-TLS one, and for each mechanism the
      // certificate is trusted through hostsFileName.
      assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", run("FTPS", "Receive", "remotePath=/ta-implicit", "documentname=a.txt",
          "implicitFTPS=true", "securityMechanism=" + mechanism, "port=" + Hosts.servers().port("ftpsImplicit"),
          "hostsFileName=" + Hosts.servers().certificatePem()));
    }
  }

  @Test
  void sftpLogsInWithAPrivateKeyAndValidatesTheHost() throws Exception {
    remote("ta-sftp", "a.txt");
    Path key = Hosts.authorizedKey(local);
    // An empty password leaves the private key for login, and the known_hosts file validates the
    // server.
    String out = run("SFTP", "Receive", "remotePath=/ta-sftp", "documentname=a.txt", "password=", "privateKeyFile=" + key,
        "hostValidationEnabled=true", "hostsFileName=" + Hosts.servers().knownHosts());
    assertEquals("answer:\ncontent of a.txt\nstatus: OK\n", out);
  }

  @Test
  void mistakesSetTheStatusInError() throws Exception {
    String out = run("FTP", "List", "remotePath=/", "documentname=*", "password=wrong");
    // A failed login comes back as an XML exception document naming the client library's exception
    // class, with status ERROR.
    assertTrue(out.startsWith("answer:\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<exception><class>com.enterprisedt.net.ftp.FTPException</class>"), out);
    assertTrue(out.endsWith("status: ERROR\n"), out);
    remote("ta-none");
    // No file matches *.txt in the empty folder, so the answer is none and the status is ERROR.
    assertEquals("answer: none\nstatus: ERROR\n", run("FTP", "Receive", "remotePath=/ta-none", "documentname=*.txt"));
    // hosts are validated unless asked not to
    assertTrue(run("SFTP", "List", "remotePath=/", "documentname=*").endsWith("status: ERROR\n"));
  }
}
