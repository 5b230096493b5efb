/*
 * Adapts ActionItem objects to EnhancedListFieldInterface: a field lookup by name is forwarded to
 * the item together with the UI language and user permissions captured at construction.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

public class ActionItemField implements EnhancedListFieldInterface {

	private UiLanguage m_language;

	private UserPermissionsManager m_user;

	public ActionItemField(UiLanguage language, UserPermissionsManager user) {
		m_language = language;

		m_user = user;

	}

	public String getFieldValue(Object obj, String name) throws PssInternalException {

		// Any object that is not an ActionItem fails here with a ClassCastException.
		ActionItem actionItem = (ActionItem) obj;

		return actionItem.getFieldValue(m_language, name, m_user);

	}

}
