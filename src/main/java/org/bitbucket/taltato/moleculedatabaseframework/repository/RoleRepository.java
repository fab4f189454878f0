package org.bitbucket.taltato.moleculedatabaseframework.repository;

import org.bitbucket.taltato.moleculedatabaseframework.entity.Role;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Provides JPA functionality to <code>Role</code> entity.</p>
 * 
 */
@Transactional(propagation = Propagation.MANDATORY)
@Repository
public interface RoleRepository extends BaseEntityRepository<Role> {
	
    /**
     * <p>Returns the <code>Role</code> {@link Role} with specified role name
     * or <code>null</code> if not found.</p>
     * @param rolename the role name.
     * @return <code>Role</code> with role name.
     */
    public Role findByRoleName(String rolename);	

}
