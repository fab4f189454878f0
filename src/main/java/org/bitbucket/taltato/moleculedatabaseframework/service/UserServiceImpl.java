/*
 * Implements UserService by passing each lookup, save and delete straight to an injected
 * UserRepository, and registers itself as the Spring bean named userService. loadUserByUsername
 * adds one rule of its own: a user without authorities is rejected. checkUniqueness compares by
 * username only, through findByUsername. The entity class reported by getEntityClass is fixed at
 * construction.
 */
package org.bitbucket.taltato.moleculedatabaseframework.service;

import com.google.common.base.Preconditions;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Predicate;

import java.util.HashMap;
import java.util.Map;

import org.bitbucket.taltato.moleculedatabaseframework.entity.User;
import org.bitbucket.taltato.moleculedatabaseframework.repository.UserRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

@org.springframework.stereotype.Service("userService")
@Transactional(readOnly=true)
public class UserServiceImpl<T extends User> implements UserService<T> {

  @Autowired
  private UserRepository<T> userRepository;

  /**
   * The no-arg constructor sets this to User.class through an unchecked cast, so it stays
   * User.class even when T is a subtype.
   */
  private Class<T> entityClass;

  public UserServiceImpl(){
    entityClass = (Class<T>) User.class;
  }

  /**
   * Reports a specific User subtype. userRepository is still injected by field, not passed here.
   */
  public UserServiceImpl(Class<T> userClass) {
    this.entityClass = userClass;
  }

  @Override
  public final UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

    UserDetails user = userRepository.findByUsername(username);

    // A user with a null or empty authority collection is reported the same way as a missing one,
    // as a UsernameNotFoundException.
    if (user == null || user.getAuthorities() == null || user.getAuthorities().isEmpty()) {
      throw new UsernameNotFoundException("No user with username " + username + " was found.");
    }

    return user;
  }

  @Override
  public final T getById(Long id) {
    return userRepository.findOne(id);
  }

  @Override
  public final T findByUsername(String username){
    return userRepository.findByUsername(username);
  }

  @Override
  public final T findOne(Predicate predicate) {
    return userRepository.findOne(predicate);
  }

  @Override
  public final Iterable<T> findAll(Predicate predicate) {
    return userRepository.findAll(predicate);
  }

  @Override
  public final Iterable<T> findAll(Predicate predicate, OrderSpecifier<?>... orders) {
    return userRepository.findAll(predicate, orders);
  }

  @Override
  public final Page<T> findAll(Predicate predicate, Pageable pageable){
    return userRepository.findAll(predicate, pageable);
  }

  @Override
  @Transactional(readOnly = false)
  public final T save(T user){
    return userRepository.save(user);
  }

  @Override
  @Transactional(readOnly = false)
  public final void delete(T user){
      userRepository.delete(user);
  }


  @Override
  public UniquenesscheckResult checkUniqueness(T user) {
    // Both checks throw NullPointerException, so a user with no username is rejected before any
    // query runs.
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(user.getUsername());
    // Only the username is compared, not the id, so a stored user checked against its own record
    // also counts as a match.
    T result = findByUsername(user.getUsername());
    Map<String, Object> fields = new HashMap<String, Object>();
    boolean isUnique = true;
    if(result != null) {
      // The key is userName. For example, checking username admin when admin exists gives isUnique
      // false and {userName=admin}; otherwise the result is true with an empty map.
      fields.put("userName", user.getUsername());
      isUnique = false;
    }
    return new UniquenesscheckResult(isUnique, fields);
  }

  @Override
  public Class<T> getEntityClass() {
    return entityClass;
  }
}
