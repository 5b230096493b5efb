/*
 * Answers a "get-users" XML request with a rowset listing every stored user's key and name, after
 * checking that the logged-in user has administrate-view permission on all proxies.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.db.DbUsers;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

public class RequestGetUsers implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-users";

	public void doWork(Element request, Element response) throws Throwable
	{
		User loginUser = RequestsCommonData.getUserLoggedIn(request);

		// Without that permission the request fails with error 17859 before any user is loaded.
		if (!loginUser.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_VIEW))
			throw new InfraException(17859, "you do not have permission to perform this operation");

		Element rowset, row, user, userName;
		rowset = new Element("rowset");

		// Each loaded user becomes one row; with no users an empty rowset is still added to the
		// response.
		List<DbUser> users = DbUsers.loadAll();
		for (DbUser dbUser : users)
		{
			row = new Element("row");
			user = new Element("user-id");
			// The key is written in its toString form.
			user.setText(dbUser.getKey().toString());
			row.addContent(user);
			userName = new Element("user-name");
			userName.setText(dbUser.getName());
			row.addContent(userName);
			rowset.addContent(row);
		}

		response.addContent(rowset);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

}
