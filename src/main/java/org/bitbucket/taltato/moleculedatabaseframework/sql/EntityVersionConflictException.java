/*
 * Reports an optimistic-locking clash, carrying a current and a conflicting value as plain Objects
 * next to the underlying cause. getCause is narrowed to ObjectOptimisticLockingFailureException,
 * so any other cause reads as null. getEntityClass depends on that narrowed cause.
 */
package org.bitbucket.taltato.moleculedatabaseframework.sql;

import javax.persistence.OptimisticLockException;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.orm.jpa.JpaOptimisticLockingFailureException;

public class EntityVersionConflictException extends MoleculeDatabaseFrameworkException {

  /**
   * Either field may be null. The JPA constructor fills conflictingVersion with an entity object,
   * not a version number.
   */
  private final Object currentVersion;
  private final Object conflictingVersion;

  public EntityVersionConflictException(String message, Object currentVersion, Object conflictingVersion) {
    super(message);
    this.currentVersion = currentVersion;
    this.conflictingVersion = conflictingVersion;
  }

  public EntityVersionConflictException(Throwable cause, Object currentVersion, Object conflictingVersion) {
    super(cause);
    this.currentVersion = currentVersion;
    this.conflictingVersion = conflictingVersion;
  }

  /**
   * JpaOptimisticLockingFailureException extends ObjectOptimisticLockingFailureException, so the
   * narrowed getCause returns the argument here.
   */
  public EntityVersionConflictException(JpaOptimisticLockingFailureException cause, Object currentVersion) {
    super(cause);
    this.currentVersion = currentVersion;
    // The entity attached to an inner JPA OptimisticLockException becomes the conflicting value.
    // Any other inner cause leaves it null.
    if(getCause().getCause() instanceof OptimisticLockException) {
      this.conflictingVersion = ((OptimisticLockException)getCause().getCause()).getEntity();
    } else {
      this.conflictingVersion = null;
    }
  }

  /**
   * Only valid when the cause is an ObjectOptimisticLockingFailureException; otherwise getCause
   * is null and this throws NullPointerException.
   */
  public Class getEntityClass() {
    return getCause().getPersistentClass();
  }

  /**
   * The cause if it is an ObjectOptimisticLockingFailureException, else null; the message of an
   * exception built from another cause still names that cause.
   */
  @Override
  public ObjectOptimisticLockingFailureException getCause() {
    return super.getCause() instanceof ObjectOptimisticLockingFailureException
        ? (ObjectOptimisticLockingFailureException) super.getCause() : null;
  }

  public Object getCurrentVersion() {
    return currentVersion;
  }

  public Object getConflictingVersion() {
    return conflictingVersion;
  }
  
}
