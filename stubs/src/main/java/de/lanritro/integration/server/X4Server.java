// Stand-in for the X4 integration server, the host's part only: it serves the project's servlets
// with Jetty, holds the settings the code reads, and runs one adapter operation from the command line.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.XrouteInterface;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one adapter operation from the command line. main gathers name=value arguments, keeping
 * every value of a repeated name. It then starts Jetty on a free loopback port, passes
 * XrouteInterface adapters to runXroute and all others to runBean, and stops Jetty in finally.
 * runXroute sends the operation as "action" and the last value of each name, and reads input files
 * into one document or a list. runBean sets the configuration bean's annotated fields, on the
 * class and its superclasses, through setters named after the parameter id. It uses a given value
 * or else a non-empty default, then calls init and the operation annotated with that name. Both
 * print the answer and the status to the given stream.
 */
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
      if (adapter instanceof XrouteInterface) {
        runXroute((XrouteInterface) adapter, args[1], arguments, System.out);
      } else {
        runBean(adapter, args[1], arguments, System.out);
      }
    } finally {
      stopWebContainer();
    }
    System.exit(0);
  }

  static void runXroute(XrouteInterface adapter, String operation, Map<String, List<String>> arguments, PrintStream out) throws Exception {
    Map<String, Object> params = new HashMap<>();
    params.put("action", operation);
    for (Map.Entry<String, List<String>> argument : arguments.entrySet()) {
      if (argument.getKey().equals("input")) {
        List<X4Document> documents = new ArrayList<>();
        for (String file : argument.getValue()) {
          documents.add(readDocument(file));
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

  private static X4Document readDocument(String file) throws IOException {
    return X4DocumentFactory.createX4Document(Files.readAllBytes(Paths.get(file)), "UTF-8", "application/octet-stream");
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

  /** Sets the configuration bean, calls init and the operation, and prints the result and the status. */
  public static Status runBean(Object adapter, String operation, Map<String, List<String>> arguments, PrintStream out) throws Exception {
    Object bean = adapter.getClass().getMethod("getConfigurationBean").invoke(adapter);
    for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
        if (parameter != null) {
          AdapterParameterIdOverride override = field.getAnnotation(AdapterParameterIdOverride.class);
          String id = override == null ? field.getName() : override.value();
          List<String> given = arguments.get(id);
          String value = given != null ? given.get(given.size() - 1) : parameter.defaultValue().isEmpty() ? null : parameter.defaultValue();
          if (value != null) {
            setParameter(bean, id, value);
          }
        }
      }
    }
    Status status = new Status();
    if (adapter instanceof BaseAdapter) {
      ((BaseAdapter) adapter).init(status, System.currentTimeMillis(), new ProjectExplorer());
    } else {
      ((Adapter) adapter).init(status, 0);
    }
    X4Document input = X4DocumentFactory.createX4Document(new byte[0], "UTF-8", "application/octet-stream");
    if (arguments.containsKey("input")) {
      input = readDocument(arguments.get("input").get(0));
    }
    try {
      Object result = invokeOperation(adapter, operation, input);
      if (result == null || result instanceof X4Document) {
        printDocument((X4Document) result, out);
      } else {
        Marshaller marshaller = JAXBContext.newInstance(result.getClass()).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        out.println("answer:");
        marshaller.marshal(result, out);
      }
    } catch (InvocationTargetException e) {
      status.setError();
      out.println("error: " + e.getCause().getMessage());
    } finally {
      if (adapter instanceof Adapter) {
        ((Adapter) adapter).cleanup();
      }
    }
    out.println("status: " + status.getStatus());
    return status;
  }

  private static Object invokeOperation(Object adapter, String operation, X4Document input) throws Exception {
    for (Method method : adapter.getClass().getMethods()) {
      AdapterOperation annotation = method.getAnnotation(AdapterOperation.class);
      if (annotation != null && annotation.name().equals(operation)) {
        return method.getParameterCount() == 0 ? method.invoke(adapter) : method.invoke(adapter, input);
      }
    }
    throw new IllegalArgumentException("no operation " + operation + " in " + adapter.getClass().getName());
  }

  private static void setParameter(Object bean, String id, String value) throws Exception {
    String setter = "set" + Character.toUpperCase(id.charAt(0)) + id.substring(1);
    for (Method method : bean.getClass().getMethods()) {
      if (method.getName().equals(setter) && method.getParameterCount() == 1) {
        Class<?> type = method.getParameterTypes()[0];
        Object converted = value;
        if (type == Integer.class || type == int.class) {
          converted = Integer.valueOf(value);
        } else if (type == Boolean.class || type == boolean.class) {
          converted = Boolean.valueOf(value);
        }
        method.invoke(bean, converted);
        return;
      }
    }
    throw new IllegalArgumentException("no setter " + setter + " for parameter " + id);
  }
}
