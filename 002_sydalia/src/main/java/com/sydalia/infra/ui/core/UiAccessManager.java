/*
 * Answers a UI access check: it reads the UI identifier and the login user id from the request,
 * loads that user, asks each verifier in turn and appends the verdict to the answer. One instance
 * is created lazily under the class lock, and its verifier array, built once in the constructor,
 * is shared by every call.
 */
package com.sydalia.infra.ui.core;

import com.sydalia.infra.ui.core.verifiers.UiAccessVerifier;
import com.sydalia.infra.ui.core.verifiers.UiAccessVerifierSpecific;
import com.sydalia.infra.ui.core.verifiers.permissions.UiAccessVerifierPermissions;
import com.sydalia.infra.ui.requests.RequestCheckUiAccess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * Answers whether the logged-in user has full access to a part of the UI: every verifier must
 * grant it, the permission settings first, then the part's own checks.
 */
public class UiAccessManager
{
	public static final String FULL_ACCESS = "full-access";

	private static UiAccessManager m_instance;

	private UiAccessVerifier[] m_verifiers;

	private UiAccessManager() throws PssInternalException
	{
		// The order sets which verifier is asked first, and a refusal from the permissions
		// verifier means the specific one is never consulted.
		m_verifiers = new UiAccessVerifier[] { new UiAccessVerifierPermissions(), new UiAccessVerifierSpecific() };
	}

	public static synchronized UiAccessManager getInstance() throws PssInternalException
	{
		if (m_instance == null)
		{
			m_instance = new UiAccessManager();
		}
		return m_instance;
	}

	public void checkAccess(Element request, Element answer) throws PssInternalException
	{
		String uiIdentifier = XmlUtility.getChildTextMandatory(request, RequestCheckUiAccess.UI_IDENTIFIER);
		User user = Users.getInstance().loadUserById(XmlUtility.getChildTextMandatoryAsInt(request, UserPermissionsManager.LOGIN_USER_ID));
		// Starts as granted, so only an explicit refusal from some verifier turns it off.
		boolean fullAccess = true;
		for (UiAccessVerifier verifier : m_verifiers)
		{
			if (!verifier.verifyFullAccess(uiIdentifier, request, user))
			{
				fullAccess = false;
				// Stops at the first refusal because one refusal already decides the result.
				break;
			}
		}
		// For example, when the permissions verifier refuses, the answer gets a full-access child
		// with the text "false"; when both grant, the text is "true".
		answer.addContent(new Element(FULL_ACCESS).setText(String.valueOf(fullAccess)));
	}
}
