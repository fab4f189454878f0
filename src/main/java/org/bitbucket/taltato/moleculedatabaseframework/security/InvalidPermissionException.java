/*
 * Thrown when a permission string is malformed or names a permission type other than save or
 * delete.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import org.bitbucket.taltato.moleculedatabaseframework.MoleculeDatabaseFrameworkException;

public class InvalidPermissionException extends MoleculeDatabaseFrameworkException {

	public InvalidPermissionException(String message) {
		super(message);
	}
}
