/*
 * Joins Spring Security's UserDetailsService with the generic Service contract for User subtypes,
 * and puts transaction and role rules on each call. Read methods take the type-level read-only
 * transaction and require role read_User. save and delete switch to a writable transaction and
 * require manage_User. loadUserByUsername, getById and checkUniqueness carry no role check here.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;

import org.bitbucket.taltato.moleculedatabaseframework.entity.User;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default for every method below: a read-only transaction. Only save and delete override it with
 * readOnly = false.
 */
@Transactional(readOnly=true)
public interface UserService<T extends User> extends UserDetailsService, Service<T>{

  public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException;

  /**
   * Returns the {@link User} with the given username.
   *
   * @return the user with the given username or {@code null} if it does not exist
   */
  @PreAuthorize("hasRole('read_User')")
  public T findByUsername(String username);

  /**
   * The Querydsl predicate finders require the same read role as findByUsername.
   */
  @PreAuthorize("hasRole('read_User')")
  public T findOne(Predicate predicate);

  @PreAuthorize("hasRole('read_User')")
  public Iterable<T> findAll(Predicate predicate);

  @PreAuthorize("hasRole('read_User')")
  public Iterable<T> findAll(Predicate predicate, OrderSpecifier<?>... orders);

  @PreAuthorize("hasRole('read_User')")
  public Page<T> findAll(Predicate predicate, Pageable pageable);

  /**
   * Overrides the inherited save so that it gets a writable transaction and the manage_User role
   * check.
   */
  @Override
  @Transactional(readOnly = false)
  @PreAuthorize("hasRole('manage_User')")
  public T save(T entity);

  @Transactional(readOnly = false)
  @PreAuthorize("hasRole('manage_User')")
  public void delete(T user);
}
