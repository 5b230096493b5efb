/*
 * Answers a "get-user-roles" request with a rowset of the roles held by the user whose id the
 * request carries. Each row gives the role's id, name, scope and localized scope display.
 * getReturnedStream returns null, so all output goes into the response element.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * gets all roles of a user.
 *
 */
public class RequestGetUserRoles implements InterfaceRequestXml
{
	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "get-user-roles";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		UiLanguage language = new UiLanguage(request);
		UiMessageConstants uiMessage = new UiMessageConstants(language);

		int userId = RequestsCommonData.getUserIdParameter(request);
		Element rowset = new Element("rowset");
		List<Role> userRoles = new LinkedList<Role>();
		// An id of -1 skips loading any user, so the loop runs zero times and the response holds
		// an empty rowset.
		if (-1 != userId)
		{
			User user = Users.getInstance().loadUserById(userId);
			userRoles = user.getUserRoles().getList();
		}

		for (Role role : userRoles)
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
			// The display text is the message constant named by the scope text plus "_display".
			categoryDisplay.addContent(uiMessage.getConstant(role.getResourceType().toString() + "_display"));
			row.addContent(categoryDisplay);
			rowset.addContent(row);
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
