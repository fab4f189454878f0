/*
 * Decides whether an authenticated user may save or delete a ChemicalCompoundContainer. isAllowed
 * dispatches on the permission type. Saving needs a create, update-own or update role for the
 * permission target, plus create roles for any new Containable or ChemicalCompound the container
 * links to. Deleting needs a delete-own or delete role. Role names are an action prefix plus the
 * target or the entity's simple class name.
 */
package org.bitbucket.taltato.moleculedatabaseframework.security;

import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompound;
import org.bitbucket.taltato.moleculedatabaseframework.entity.ChemicalCompoundContainer;
import org.bitbucket.taltato.moleculedatabaseframework.entity.Containable;
import org.springframework.security.core.Authentication;

public class ChemicalCompoundContainerPermission extends AbstractPermission {

	private static final String INVALID_PERMISSION_MESSAGE = "%s is not a valid permission type. Permission Type must be 'save' or 'delete'.";
	
	public ChemicalCompoundContainerPermission() {
		super(ChemicalCompoundContainer.class.getSimpleName());
	}

	@Override
	public boolean isAllowed(Authentication authentication, Object targetDomainObject, String permissionType,
			String permissionTarget) {
		if (!isAuthenticated(authentication)) {
			return false;
		}
		
		boolean hasPermission = false;
		// Any value other than save or delete throws InvalidPermissionException instead of
		// denying.
		switch(permissionType) {
		case "save":
			hasPermission = canSave(authentication, (ChemicalCompoundContainer)targetDomainObject, permissionTarget);
			break;
		case "delete":
			hasPermission = canDelete(authentication, (ChemicalCompoundContainer)targetDomainObject, permissionTarget);
			break;
		default:
			throw new InvalidPermissionException(String.format(INVALID_PERMISSION_MESSAGE, permissionType));
		}
		return hasPermission;
	}
	
	private boolean canSave(Authentication authentication, ChemicalCompoundContainer targetDomainObject,
			String permissionTarget) {
		boolean isNewContainer = targetDomainObject.getId() == null;
		// A null id marks an unsaved container. For target X, create_X allows only new containers,
		// update_created_X allows only the user's own, and update_X allows any.
		boolean canSave = hasRole(authentication, "create_" + permissionTarget) && isNewContainer
				||
				hasRole(authentication, "update_created_" + permissionTarget) && isCreator(authentication, targetDomainObject)
				||
				hasRole(authentication, "update_" + permissionTarget);
		if(canSave == false) {
			return false;
		}

		// Linked entities without an id are created together with the container, so the user also
		// needs create rights for their runtime classes. getContainable and getChemicalCompound
		// must not return null.
		boolean isNewContainable = targetDomainObject.getContainable().getId() == null;
		boolean isNewCompound = targetDomainObject.getChemicalCompound().getId() == null;
		if(isNewContainable && !canCreateContainable(authentication, targetDomainObject.getContainable())) {
			return false;
		}
		if (isNewCompound && !canCreateCompound(authentication, targetDomainObject.getChemicalCompound())) {
			return false;
		}
		return canSave;
	}
	
	private boolean canDelete(Authentication authentication, ChemicalCompoundContainer targetDomainObject, String permissionTarget) {
		return hasRole(authentication, "delete_created_" + permissionTarget) && isCreator(authentication, targetDomainObject)
				||
				hasRole(authentication, "delete_" + permissionTarget);
	}
	
	/**
	 * The role name uses the runtime simple class name, so a Containable subclass needs create_
	 * plus that subclass's name, not the container's target.
	 */
	private boolean canCreateContainable(Authentication authentication, Containable containable) {
		boolean isNewContainable = containable.getId() == null;
		String containableClassName = containable.getClass().getSimpleName();
		
		return hasRole(authentication, "create_" + containableClassName) && isNewContainable;
	}
	
	private boolean canCreateCompound(Authentication authentication, ChemicalCompound compound) {
		boolean isNewCompound = compound.getId() == null;
		String compoundClassName = compound.getClass().getSimpleName();
		
		return hasRole(authentication, "create_" + compoundClassName) && isNewCompound;
	}
}
