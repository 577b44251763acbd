// Stand-in for the X4 integration server, the host's part only: it serves the project's servlets
// with Jetty, holds the settings the code reads, and runs one adapter operation from the command line.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.XrouteInterface;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class X4Server {
  private static final Logger LOGGER = LoggerFactory.getLogger(X4Server.class);
  private static Server server;

  private X4Server() {
  }

  /** Starts Jetty once, with the project's web application, and sets the server's settings. */
  public static synchronized String startWebContainer() throws Exception {
    if (server == null) {
      server = new Server(new InetSocketAddress("127.0.0.1", 0));
      WebAppContext webapp = new WebAppContext(System.getProperty("x4.webapp", "src/main/webapp"), "/" + Keywords.INSTANCENAME);
      webapp.setParentLoaderPriority(true);
      server.setHandler(webapp);
      server.start();
      System.setProperty("x4.webContainerURL", "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
      if (System.getProperty("x4.temporaryDir") == null) {
        System.setProperty("x4.temporaryDir", Files.createTempDirectory("x4").toString());
      }
    }
    return System.getProperty("x4.webContainerURL");
  }

  public static synchronized void stopWebContainer() throws Exception {
    if (server != null) {
      server.stop();
      server = null;
    }
  }

  /** There is no licence here: the class reacts as its annotation says. */
  static void checkLicense(Class<?> adapterClass) {
    RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
    if (license != null) {
      LOGGER.warn("No licence for " + adapterClass.getName() + ": violation, reaction " + license.violationReaction());
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: X4Server <adapter class> <operation> [name=value ...]");
      System.exit(2);
    }
    Class<?> adapterClass = Class.forName(args[0]);
    Map<String, List<String>> arguments = new HashMap<>();
    for (int i = 2; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      arguments.computeIfAbsent(args[i].substring(0, eq), k -> new ArrayList<>()).add(args[i].substring(eq + 1));
    }
    startWebContainer();
    MDC.setActionLabel(adapterClass.getSimpleName() + "." + args[1]);
    checkLicense(adapterClass);
    try {
      Object adapter = adapterClass.getDeclaredConstructor().newInstance();
      runXroute((XrouteInterface) adapter, args[1], arguments, System.out);
    } finally {
      stopWebContainer();
    }
  }

  static void runXroute(XrouteInterface adapter, String operation, Map<String, List<String>> arguments, PrintStream out) throws Exception {
    Map<String, Object> params = new HashMap<>();
    params.put("action", operation);
    for (Map.Entry<String, List<String>> argument : arguments.entrySet()) {
      if (argument.getKey().equals("input")) {
        List<X4Document> documents = new ArrayList<>();
        for (String file : argument.getValue()) {
          documents.add(X4DocumentFactory.createX4Document(Files.readAllBytes(Paths.get(file)), "UTF-8", "application/octet-stream"));
        }
        params.put("input", documents.size() == 1 ? documents.get(0) : documents);
      } else {
        params.put(argument.getKey(), argument.getValue().get(argument.getValue().size() - 1));
      }
    }
    adapter.init();
    adapter.Activate();
    X4Document answer = adapter.execute(params);
    printDocument(answer, out);
    out.println("status: " + adapter.getStatus());
    adapter.Passivate();
  }

  static void printDocument(X4Document document, PrintStream out) {
    if (document == null) {
      out.println("answer: none");
    } else {
      out.println("answer:");
      out.write(document.getAsByteArray(), 0, document.getAsByteArray().length);
      out.println();
    }
  }
}
