/*
 * Contract for per-target authorization: decides whether the authentication may perform
 * permissionType on domainObject.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import org.springframework.security.core.Authentication;

public interface Permission {

	boolean isAllowed(Authentication authentication, Object domainObject, String permissionType, String permissionTarget);
}
