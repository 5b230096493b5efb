/*
 * Lists every known permission as XML rows for a role, marking which ones the given role already
 * grants. doWork resolves the scope to a resource type, loads the role by id, sorts the full
 * permission list and hands both lists to getRowset. getRowset skips permissions that isFilterOut
 * rejects and writes one row per remaining permission with its operation, type, scope-specific
 * description, selected flag, dependency keys, dependant keys and own key. isSelected sets the
 * per-row flag, and buildPermissionIds turns a permission list into comma-separated keys.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.roles.core.roles.Role;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetRolePermissions implements InterfaceRequestXml 
{
	public static final String REQUEST_TYPE = "get-role-permissions";

	public void doWork(Element requestElement, Element responseElement) throws Throwable
	{
		List<Permission> all = PermissionsFactory.getAllPermissions();
		List<Permission> permissionsInRole = new LinkedList<Permission>();
		String roleScope = RequestsCommonData.getScope(requestElement, true);
		ResourceType currentType = ResourcesFactory.produce(roleScope);
		int roleId = RequestsCommonData.getRoleId(requestElement);		
		
		Role role = Roles.getInstance().getById(roleId);
		
		// An unknown role id leaves permissionsInRole empty, so every row comes out with selected
		// = false; unlike several sibling requests, the role's scope is not compared with the
		// requested one here.
		if(role!=null)
		{
			permissionsInRole = role.getPermissions();
		}

		// Sorts by the permissions' natural ordering, in place on the list PermissionsFactory
		// returned, so rows are written in that order.
		Collections.sort(all);
		Element roleRowSet = getRowset(all, permissionsInRole,currentType);
		responseElement.addContent(roleRowSet);
	}

	@SuppressWarnings("unchecked")
	private Element getRowset(List<Permission> all, List<Permission> permissionsInRole, ResourceType currentType) throws PssInternalException
	{
		Element rowSet = new Element("rowset");
		
		for(Permission permission : all)
		{
			if (isFilterOut(permission, currentType))
				continue; // this permission should not be visible in current type. 
			
			Element row = new Element("row");
								
			Element	resourceNameElement = new Element("permission-operation").setText(permission.getOperation().getValue());
			row.addContent(resourceNameElement);			

			resourceNameElement = new Element("permission-type").setText(permission.getType().getValue());
			row.addContent(resourceNameElement);						
			
			// The description is obtained for the current resource type rather than as one fixed
			// text per permission.
			resourceNameElement = new Element("permission-description").setText(permission.getKeyDescription(currentType));
			row.addContent(resourceNameElement);						
						
			Element	resourceSelectedElement = new Element("selected");  
			resourceSelectedElement.addContent(Boolean.toString(isSelected(permissionsInRole,permission)));
			row.addContent(resourceSelectedElement);			
			
			Element resourceDependenciesElement = new Element("PERMISSION_DEPENDENCIES"); 
			resourceDependenciesElement.addContent(buildPermissionIds(permission.getDependencies()));
			row.addContent(resourceDependenciesElement);			

			Element resourceDependantElement = new Element("PERMISSION_DEPENDANT");
			resourceDependantElement.addContent(buildPermissionIds(permission.getDependants()));
			row.addContent(resourceDependantElement);			
			
			Element resourcePermissionKeyElement = new Element("PERMISSION_KEY"); 
			resourcePermissionKeyElement.addContent(permission.getKey().toString());
			row.addContent(resourcePermissionKeyElement);			

			rowSet.addContent(row);		
		}
		
		return rowSet;
	}

	/**
	 * A permission counts as selected when any permission of the role contains it, with contains
	 * called with true, not only on exact equality; an empty role list gives false.
	 */
	private boolean isSelected(List<Permission> permissionsInRole, Permission permission) throws PssInternalException
	{
		for(Permission selectedPermission : permissionsInRole)
		{
			if(selectedPermission.contains(permission, true))
			{
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Hides MONITOR_VIEW unless the scope type is an environment type, and hides the TUNE view and
	 * TUNE execute permissions in every scope; the two TUNE permissions are produced anew on each
	 * call, once per permission in the loop.
	 */
	private boolean isFilterOut(Permission permission, ResourceType currentType) throws PssInternalException {
		
		if (!(currentType instanceof ResourceTypeEnvironment) &&  permission.equals(UserPermissionsManager.MONITOR_VIEW))
			return true;
		
		Permission tuneViewPermission = PermissionsFactory.produce("TUNE", PermissionOperations.VIEW.getValue());
		Permission tuneExecutePermission = PermissionsFactory.produce("TUNE", PermissionOperations.EXECUTE.getValue());
		
		if (permission.equals(tuneViewPermission) || permission.equals(tuneExecutePermission))
				return true;
		
		return false;
		
	}

	/**
	 * Joins the keys with commas and then drops the trailing comma, so keys 3, 7 and 9 give 3,7,9
	 * and an empty list gives an empty string.
	 */
	private String buildPermissionIds(LinkedList<Permission> permissions)
	{
		StringBuffer sb = new StringBuffer();
		
		for(Permission permission : permissions)
		{
			sb.append(permission.getKey().toString()).append(",");
		}
		
		if(sb.length()>0)
		{
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
		
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	
}
