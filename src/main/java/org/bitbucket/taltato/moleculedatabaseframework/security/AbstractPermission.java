/*
 * Base class for per-entity permission checks. Subclasses implement isAllowed and use these
 * helpers to test roles, creator ownership and whether a real user is logged in. Role checks
 * expand the user's authorities through the injected RoleHierarchy, so a role implied by a higher
 * one also counts. Lombok @Data generates the accessors for both fields.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import java.util.Collection;

import lombok.Data;

import org.bitbucket.taltato.moleculedatabaseframework.entity.BaseEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Data
public abstract class AbstractPermission implements Permission {

	@Autowired
	private RoleHierarchy roleHierarchy;
	private final String targetType;
	
	public AbstractPermission(String targetType) {
		this.targetType = targetType;
	}
	
	/** This is the logic to check if the user is allowed to save or delete.
	 */
	@Override
	public abstract boolean isAllowed(Authentication authentication, Object targetDomainObject, String permissionType,
			String permissionTarget);

	/**
	 * Returns true if any reachable authority's name equals role exactly. roleHierarchy must be
	 * injected before the first call.
	 */
	protected boolean hasRole(Authentication authentication, String role) {
		Collection<? extends GrantedAuthority> authorities = roleHierarchy.getReachableGrantedAuthorities(authentication.getAuthorities());
		for(GrantedAuthority authoritiy : authorities) {
			if(authoritiy.getAuthority().equals(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the entity's createdBy with the login name. targetDomainObject must be a
	 * BaseEntity, and getLogin needs a UserDetails principal, so isAuthenticated has to pass
	 * first.
	 */
	protected boolean isCreator(Authentication authentication, Object targetDomainObject) {
		String userName = getLogin(authentication);
		return ((BaseEntity)targetDomainObject).getCreatedBy().equals(userName);
	}
	
	protected String getLogin(Authentication authentication) {
		Object authenticationUserDetails = authentication.getPrincipal();
		return ((UserDetails)authenticationUserDetails).getUsername();
	}
	
	protected boolean isAuthenticated(Authentication authentication) {
		return authentication != null && authentication.getPrincipal() instanceof UserDetails;
	}
}
