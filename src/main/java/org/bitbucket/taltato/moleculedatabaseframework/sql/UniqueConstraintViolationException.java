/*
 * Signals that an entity broke one or more unique constraints, carrying the causing exception and
 * a map from field name to offending value. The map has the same type as the one in
 * UniquenesscheckResult. The constructor without a message uses the fixed MESSAGE text.
 */
package org.bitbucket.taltato.moleculedatabaseframework.sql;

import java.util.Map;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

public class UniqueConstraintViolationException extends MoleculeDatabaseFrameworkException {

  private static final String MESSAGE = "An entity violated one or more unique constraints";

  /**
   * Kept as passed in, so it is null or empty whenever the caller supplies that.
   */
  private final Map<String, Object> violatedContraints;

  public UniqueConstraintViolationException(Map<String, Object> violatedContraints, Throwable cause) {
    super(MESSAGE, cause);
    this.violatedContraints = violatedContraints;
  }

  public UniqueConstraintViolationException(String message, Map<String, Object> violatedContraints, Throwable cause) {
    super(message, cause);
    this.violatedContraints = violatedContraints;
  }

  public Map<String, Object> getViolatedContraints() {
    return violatedContraints;
  }
}
