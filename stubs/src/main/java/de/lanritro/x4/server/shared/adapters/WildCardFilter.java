// Stand-in for the X4 server's wildcard filter: * and ?, no filter takes every name.
package de.lanritro.x4.server.shared.adapters;

import de.lanritro.integration.util.SimpleGlobber;

public class WildCardFilter {
  public boolean isIncludedInFilter(String name, String filter) {
    return filter == null || filter.isEmpty() || SimpleGlobber.toPattern(filter).matcher(name).matches();
  }
}
