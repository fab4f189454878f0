/*
 * Raised by DefaultPermissionEvaluator when the target in a permission string has no Permission
 * registered in its map.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

public class PermissionNotDefinedException extends MoleculeDatabaseFrameworkException {

	public PermissionNotDefinedException(String message) {
		super(message);
	}
}
