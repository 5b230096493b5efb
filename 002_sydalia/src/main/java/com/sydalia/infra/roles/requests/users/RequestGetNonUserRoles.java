/*
 * Answers a "get-non-user-roles" request with a rowset of every role in Roles that the given user
 * does not hold. Each row uses the same layout as get-roles: id, name, scope and localized scope
 * display. doWork loads the user's role list, then filters the full list against it.
 * getReturnedStream returns null.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * gets all roles that the user does NOT have.
 *
 */
public class RequestGetNonUserRoles implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "get-non-user-roles";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		UiMessageConstants uiMessage = new UiMessageConstants(language);

		// The user-id element must be present, and getChildTextMandatoryAsInt reads it as an int.
		int userId = XmlUtility.getChildTextMandatoryAsInt(request, "user-id");

		Element rowset = new Element("rowset");
		List<Role> allRoles = Roles.getInstance().getList();
		List<Role> userRoles = new LinkedList<Role>();
		// A user id of -1 loads no user and leaves userRoles empty, so every role is listed.
		if (-1 != userId)
		{
			User user = Users.getInstance().loadUserById(userId);
			userRoles = user.getUserRoles().getList();
		}

		for (Role role : allRoles)
		{
			// The membership test relies on Role.equals. For example, with three roles of which
			// the user holds one, two rows are written.
			if (!userRoles.contains(role))
			{
				Element row = new Element("row");
				Element roleId = new Element("role-id");
				roleId.setText(role.getKey().toString());
				row.addContent(roleId);
				Element roleName = new Element("role-name");
				roleName.setText(role.getName());
				row.addContent(roleName);
				Element roleCategory = new Element("role-scope");
				roleCategory.setText(role.getResourceType().toString());
				row.addContent(roleCategory);
				Element categoryDisplay = new Element("role-scope-display");
				categoryDisplay.addContent(uiMessage.getConstant(role.getResourceType().toString() + "_display"));
				row.addContent(categoryDisplay);
				rowset.addContent(row);
			}
		}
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
