/*
 * Spring Data repository for User subtypes with exact and case-insensitive username lookups;
 * MANDATORY propagation makes every call require an already running transaction.
 */
package org.bitbucket.taltato.moleculedatabaseframework.repository;

import org.bitbucket.taltato.moleculedatabaseframework.entity.User;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.MANDATORY)
@Repository
public interface UserRepository<T extends User> extends BaseEntityRepository<T>{

	public T findByUsername(String userName);
	public T findByUsernameIgnoreCase(String userName);
}
