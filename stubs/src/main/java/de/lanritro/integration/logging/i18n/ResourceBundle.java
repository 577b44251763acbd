// Stand-in for the X4 server framework's message bundle: reads the properties bundle of that name.
package de.lanritro.integration.logging.i18n;

import java.util.MissingResourceException;

public final class ResourceBundle {
  private final java.util.ResourceBundle bundle;

  private ResourceBundle(java.util.ResourceBundle bundle) {
    this.bundle = bundle;
  }

  public static ResourceBundle getInstance(String name) {
    return new ResourceBundle(java.util.ResourceBundle.getBundle(name.replace('/', '.')));
  }

  public String getString(String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
