// Stand-in for the X4 server framework's types of adapter parameters.
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
  STRING, INTEGER, BOOLEAN, PASSWORD, ARRAY
}
