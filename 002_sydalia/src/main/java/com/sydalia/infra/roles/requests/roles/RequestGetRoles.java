/*
 * Answers a "get-roles" XML request with one row per role known to Roles, after checking that the
 * logged-in user holds the ADMINISTRATE_VIEW permission on all proxies. doWork builds a localized
 * message lookup from the request, checks the permission, then appends a single rowset element to
 * the response. getReturnedStream returns null, so the result travels only in the response
 * element.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

/**
 * this request gets all roles.
 *
 */
public class RequestGetRoles implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "get-roles";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		UiMessageConstants uiMessage = new UiMessageConstants(language);
		User loginUser = RequestsCommonData.getUserLoggedIn(request);
		// The check runs before any output is built, so a caller without the permission gets
		// InfraException 17859 and the response is left untouched.
		if (!loginUser.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_VIEW))
		{
			throw new InfraException(17859, "you do not have permission to perform this operation");
		}

		Element rowset = new Element("rowset");
		List<Role> allRoles = Roles.getInstance().getList();
		for (Role role : allRoles)
		{
			Element row = new Element("row");
			Element roleId = new Element("role-id");
			roleId.setText(role.getKey().toString());
			row.addContent(roleId);
			Element roleName = new Element("role-name");
			roleName.setText(role.getName());
			row.addContent(roleName);
			Element roleCategory = new Element("role-scope");
			// The scope is the role's resource type as text, and the same text forms the lookup
			// key below. For example, a type whose text is "server" is displayed through the
			// constant "server_display".
			roleCategory.setText(role.getResourceType().toString());
			row.addContent(roleCategory);
			Element categoryDisplay = new Element("role-scope-display");
			categoryDisplay.addContent(uiMessage.getConstant(role.getResourceType().toString() + "_display" ));
			row.addContent(categoryDisplay);
			rowset.addContent(row);
		}
		// The rowset is attached even when the loop wrote no rows, so an empty role list yields an
		// empty rowset rather than no element.
		response.addContent(rowset);

	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
