/*
 * Declares what every entity service offers: lookup by id, saving, a uniqueness check that returns
 * a UniquenesscheckResult, and the entity class it serves.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import org.bitbucket.taltato.moleculedatabaseframework.entity.BaseEntity;

public interface Service<T extends BaseEntity> {
  public T getById(Long id);

  public T save(T entity);

  public UniquenesscheckResult checkUniqueness(T entity);

  public Class getEntityClass();
}
