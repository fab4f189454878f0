/*
 * Decides whether an authenticated user may save or delete a Containable, using the create,
 * update-own and update role rules shared with the other permission classes. A new containable
 * also needs create rights for its linked compound when that compound is unsaved, and for every
 * container it holds. Roles are named as an action prefix plus the target or the runtime simple
 * class name.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import java.util.Iterator;
import java.util.Set;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.springframework.security.core.Authentication;

/** Check if User is allowed to save or delete a {@link Containable}. */
public class ContainablePermission extends AbstractPermission {

	private static final String INVALID_PERMISSION_MESSAGE = "%s is not a valid permission type. Permission Type must be 'save' or 'delete'.";

	public ContainablePermission() {
		super("Containable");
	}

	@Override
	public boolean isAllowed(Authentication authentication, Object targetDomainObject, String permissionType,
			String permissionTarget) {
		if (!isAuthenticated(authentication)) {
			return false;
		}

		boolean hasPermission = false;
		switch (permissionType) {
		case "save":
			hasPermission = canSave(authentication, (Containable) targetDomainObject, permissionTarget);
			break;
		case "delete":
			hasPermission = canDelete(authentication, (Containable) targetDomainObject, permissionTarget);
			break;
		default:
			throw new InvalidPermissionException(String.format(INVALID_PERMISSION_MESSAGE, permissionType));
		}
		return hasPermission;
	}

	private boolean canSave(Authentication authentication, Containable targetDomainObject, String permissionTarget) {
		boolean isNew = targetDomainObject.getId() == null;
		// update_created_<target> only helps when the user created this containable, while
		// update_<target> allows any containable.
		boolean canSave = hasRole(authentication, "create_" + permissionTarget) && isNew
				|| hasRole(authentication, "update_created_" + permissionTarget)
						&& isCreator(authentication, targetDomainObject)
				|| hasRole(authentication, "update_" + permissionTarget);
		if (canSave == false) {
			return false;
		}

		// getChemicalCompound must not return null. The following checks run only for a new
		// containable; saving an existing one needs no create role for its compound or containers
		// here.
		boolean isNewCompound = targetDomainObject.getChemicalCompound().getId() == null;
		// new Containable and Linked ChemicalCompound
		if (isNew && isNewCompound
				&& !canCreateCompound(authentication, targetDomainObject.getChemicalCompound())) {
			return false;
		}
		// can you create new links to containers
		if (isNew && !canCreateContainers(authentication, targetDomainObject.getContainers())) {
			return false;
		}
		return canSave;
	}

	private boolean canDelete(Authentication authentication, Containable targetDomainObject, String permissionTarget) {
		return hasRole(authentication, "delete_created_" + permissionTarget)
				&& isCreator(authentication, targetDomainObject)
				||
				hasRole(authentication, "delete_" + permissionTarget);
	}

	/**
	 * The role name comes from the compound's runtime class, so a subclass needs its own create_
	 * role.
	 */
	private boolean canCreateCompound(Authentication authentication, ChemicalCompound compound) {
		boolean isNewCompound = compound.getId() == null;
		String compoundClassName = compound.getClass().getSimpleName();

		return hasRole(authentication, "create_" + compoundClassName) && isNewCompound;
	}

	/**
	 * Every container must be new, and the user must hold create_ plus its runtime simple class
	 * name. An empty set returns true, and the loop stops at the first failing container. Example:
	 * one already saved container makes the result false.
	 */
	private boolean canCreateContainers(Authentication authentication, Set<ChemicalCompoundContainer> containers) {
		boolean canCreateContainers = true;
		Iterator<ChemicalCompoundContainer> containerIterator = containers.iterator();
		while (canCreateContainers && containerIterator.hasNext()) {
			ChemicalCompoundContainer container = containerIterator.next();
			boolean isNewContainer = container.getId() == null;
			String containerClassName = container.getClass().getSimpleName();
			canCreateContainers = canCreateContainers
					&& hasRole(authentication, "create_" + containerClassName) && isNewContainer;
		}
		return canCreateContainers;
	}
}
