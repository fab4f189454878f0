/*
 * Decides whether an authenticated user may save or delete a ChemicalCompound. Save and delete
 * follow the same create, own-record and general role rules as the other permission classes. A new
 * compound that already holds containables additionally requires create rights for each
 * containable and for every container linked to it. A wrong permission type throws
 * InvalidPermissionException.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import java.util.Iterator;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.springframework.security.core.Authentication;

public class ChemicalCompoundPermission extends AbstractPermission {

	private static final String INVALID_PERMISSION_MESSAGE = "%s is not a valid permission type. Permission Type must be 'save' or 'delete'.";

	public ChemicalCompoundPermission() {
		super("ChemicalCompound");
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
			hasPermission = canSave(authentication, (ChemicalCompound) targetDomainObject, permissionTarget);
			break;
		case "delete":
			hasPermission = canDelete(authentication, (ChemicalCompound) targetDomainObject, permissionTarget);
			break;
		default:
			throw new InvalidPermissionException(String.format(INVALID_PERMISSION_MESSAGE, permissionType));
		}
		return hasPermission;
	}

	private boolean canSave(Authentication authentication, ChemicalCompound targetDomainObject,
			String permissionTarget) {
		boolean isNew = targetDomainObject.getId() == null;
		// The rules are tried in order: create_<target> for an unsaved compound,
		// update_created_<target> when the user created it, or update_<target> for any compound.
		// Because of short-circuiting, isCreator runs only when the update_created role is held.
		boolean canSave = hasRole(authentication, "create_" + permissionTarget) && isNew
				|| hasRole(authentication, "update_created_" + permissionTarget)
						&& isCreator(authentication, targetDomainObject)
				|| hasRole(authentication, "update_" + permissionTarget);
		if (canSave == false) {
			return false;
		}
		// if this is new and has containables then we need to check what the user
		// is allowed to create
		if (isNew && !targetDomainObject.getContainables().isEmpty()
				&& !canCreateContainablesAndContainers(authentication, targetDomainObject)) {
			return false;
		}
		return canSave;
	}

	private boolean canDelete(Authentication authentication, ChemicalCompound targetDomainObject,
			String permissionTarget) {
		return hasRole(authentication, "delete_created_" + permissionTarget)
				&& isCreator(authentication, targetDomainObject)
				||
				hasRole(authentication, "delete_" + permissionTarget);
	}

	/**
	 * Returns true only if every containable, and every container reached through it, is new and
	 * the user holds create_ plus its runtime simple class name. Empty sets pass.
	 */
	private boolean canCreateContainablesAndContainers(Authentication authentication,
			ChemicalCompound targetDomainObject) {
		boolean canSaveContainables = true;
		Iterator<Containable> it = targetDomainObject.getContainables().iterator();
		// The flag stops both loops at the first failure. Example: containable A is new with its
		// role held, and containable B is already saved, so the result turns false when B is
		// reached.
		while (canSaveContainables && it.hasNext()) {
			Containable containable = it.next();
			String containableClassName = containable.getClass().getSimpleName();
			boolean isNewContainable = containable.getId() == null;
			canSaveContainables = canSaveContainables
					&& hasRole(authentication, "create_" + containableClassName) && isNewContainable;

			// All containers of one containable are checked before the loop moves to the next
			// containable.
			Iterator<ChemicalCompoundContainer> containerIterator = containable.getContainers().iterator();
			while (canSaveContainables && containerIterator.hasNext()) {
				ChemicalCompoundContainer container = containerIterator.next();
				String containerClassName = container.getClass().getSimpleName();
				boolean isNewContainer = container.getId() == null;
				canSaveContainables = canSaveContainables
						&& hasRole(authentication, "create_" + containerClassName) && isNewContainer;

			}
		}
		return canSaveContainables;
	}
}
