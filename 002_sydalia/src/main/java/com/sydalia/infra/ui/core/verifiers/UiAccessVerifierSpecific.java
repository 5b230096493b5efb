/*
 * Adds per-screen checks before granting full access: for the node-adding screen it runs the
 * attach pre-verifications, and for any other identifier it grants access outright.
 */
package com.sydalia.infra.ui.core.verifiers;

import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Element;

public class UiAccessVerifierSpecific extends UiAccessVerifier
{
	public boolean verifyFullAccess(String uiIdentifier, Element request, User loggedInUser) throws PssInternalException
	{
		// uiIdentifier must be non-null because equals is called on it. The only return value is
		// true, so any exception from the pre-attach checks propagates instead of a false result.
		if (uiIdentifier.equals("admin.nodes.add"))
		{
			Attach.preAttachVerifications();
		}
		else if (uiIdentifier.equals("admin.environments.add"))
		{
		}
		return true;
	}
}
