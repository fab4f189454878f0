/*
 * Spring Security PermissionEvaluator that routes hasPermission expressions to Permission objects
 * keyed by target name. A permission string such as save_TestCompound is split at its single
 * underscore into a type and a target. The target selects a Permission from the map, and that
 * Permission makes the decision. Checks by id always deny.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.util.StringUtils;

public class DefaultPermissionEvaluator implements PermissionEvaluator {

	/**
	 * Maps permission targets, the part after the underscore, to their Permission. The protected
	 * constructor leaves the map empty, so every lookup then throws PermissionNotDefinedException.
	 */
	private Map<String, Permission> permissionNameToPermissionMap = new HashMap<>();
	
	private final static String INVALID_PERMISSION_MESSAGE = "%s is not a valid permission. It must contain 1 underscore like in save_TestCompound.";
	
	protected DefaultPermissionEvaluator() {}
	
	public DefaultPermissionEvaluator(Map<String, Permission> permissionNameToPermissionMap) {
		Preconditions.checkNotNull(permissionNameToPermissionMap);
		this.permissionNameToPermissionMap = permissionNameToPermissionMap;
	}

	@Override
	public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
		boolean hasPermission = false;
		// A null authentication, a null object or a non-String permission denies without
		// consulting any Permission.
		if (canHandleByDomainObject(authentication, targetDomainObject, permission)) {

			hasPermission = checkPermissionByDomainObject(authentication, targetDomainObject, (String) permission);
		}
		return hasPermission;
	}

	@Override
	public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType,
			Object permission) {
		// permissions are only checked by domain object, not by id
		return false;
	}

	private boolean canHandleByDomainObject(Authentication authentication, Object targetDomainObject,
			Object permission) {
		return targetDomainObject != null && authentication != null && permission instanceof String;
	}

	private boolean checkPermissionByDomainObject(Authentication authentication, Object targetDomainObject,
			String permissionValue) {
		// Parsing and lookup failures come out as exceptions, not false. Example:
		// save_TestCompound gives type save and target TestCompound, and the Permission stored
		// under TestCompound receives both.
		String permissionType = getPermissionType(permissionValue);
		String permissionTarget = getPermissionTarget(permissionValue);
		verifyPermissionIsDefined(permissionTarget);
		Permission permission = permissionNameToPermissionMap.get(permissionTarget);
		return permission.isAllowed(authentication, targetDomainObject, permissionType, permissionTarget);
	}

	private String getPermissionType(String permission) {
		String[] result = permission.split("_");
		
		// Exactly one underscore is accepted, so a name like delete_created_X, which has two,
		// throws InvalidPermissionException instead of being split.
		int underscoreCount = StringUtils.countOccurrencesOf(permission, "_");
		if(underscoreCount == 1) {
			return result[0];
		} else {
			throw new InvalidPermissionException(String.format(INVALID_PERMISSION_MESSAGE, permission));
		}
	}

	private String getPermissionTarget(String permission) {
		String[] result = permission.split("_");
		int underscoreCount = StringUtils.countOccurrencesOf(permission, "_");
		if(underscoreCount == 1) {
			return result[1];
		} else {
			throw new InvalidPermissionException(String.format(INVALID_PERMISSION_MESSAGE, permission));
		}
	}

	/**
	 * Turns an unknown target into a descriptive exception before the map lookup, whose result is
	 * used without a null check.
	 */
	private void verifyPermissionIsDefined(String permissionKey) {
		if (!permissionNameToPermissionMap.containsKey(permissionKey)) {
			throw new PermissionNotDefinedException(
					"No permission with key " + permissionKey + " is defined in " + this.getClass().toString());
		}
	}

}
