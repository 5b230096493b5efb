package com.sydalia.infra.ui.core.verifiers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;

import org.jdom.Element;

/**
 * Decides whether the logged-in user may use one part of the UI.
 */
public abstract class UiAccessVerifier
{
	/**
	 * Return false to deny. The manager stops at the first false, so later verifiers are not
	 * asked.
	 */
	public abstract boolean verifyFullAccess(String uiIdentifier, Element request, User loggedInUser) throws PssInternalException;
}
