// Stand-in for the X4 server framework's annotation of the description of an adapter.
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AdapterDescription {
  String displayName();
  String category();
  String description();
  Class<?> configurationBeanClass();
  String version();
}
