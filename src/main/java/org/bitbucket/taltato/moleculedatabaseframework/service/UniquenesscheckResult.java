/*
 * Pairs a uniqueness verdict with a map from field name to the value that clashed.
 * UserServiceImpl.checkUniqueness fills the map only when the verdict is false, and leaves it
 * empty otherwise.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import java.util.Map;

public class UniquenesscheckResult {

  private final Map<String, Object> violatedContraints;
  private final boolean isUnique;

  public UniquenesscheckResult(boolean isUnique, Map<String, Object> violatedContraints) {
    this.isUnique = isUnique;
    this.violatedContraints = violatedContraints;
  }

  public Map<String, Object> getViolatedContraints() {
    return violatedContraints;
  }

  public boolean isUnique() {
    return isUnique;
  }
}
