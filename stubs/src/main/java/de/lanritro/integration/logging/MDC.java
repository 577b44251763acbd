// Stand-in for the X4 server framework's logging context: the label of the action being run.
package de.lanritro.integration.logging;

public final class MDC {
  private static final InheritableThreadLocal<String> ACTION_LABEL = new InheritableThreadLocal<>();

  private MDC() {
  }

  public static void setActionLabel(String label) {
    ACTION_LABEL.set(label);
  }

  public static String getActionLabel() {
    String label = ACTION_LABEL.get();
    return label == null ? "" : label;
  }
}
