// Stand-in for the X4 server's licence framework: how a class reacts when its licence is missing.
package de.lanritro.integration.server.license;

public enum Reaction {
  Log
}
