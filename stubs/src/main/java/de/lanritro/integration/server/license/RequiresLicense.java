// Stand-in for the X4 server's licence framework: marks a class that needs a licence.
package de.lanritro.integration.server.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicense {
  Reaction violationReaction();
}
