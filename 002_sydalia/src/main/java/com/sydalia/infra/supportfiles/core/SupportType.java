/*
 * Maps a support type name to the prefix of its registry folder. A null or empty name gives
 * "products", and any other name gives "custom_support/" plus the name, e.g. "abc" gives
 * "custom_support/abc".
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class SupportType {

	public static final String ELEMENT_NAME = "support-type";
	private static final String PRODUCTS = "products";
	public static final String CUSTOMS_SUPPORTS = "custom_support/";

	private String m_customFolderPrefix = PRODUCTS;
	public static final SupportType REGULAR_SUPPORT_TYPE = new SupportType("");

	public static SupportType getSupportType(Element request) throws PssInternalException {
		// JDOM returns null text when the support-type child is absent, so such a request gets the
		// regular type.
		return getSupportType(request.getChildText(ELEMENT_NAME));
	}

	public static SupportType getSupportType(String type) throws PssInternalException {
		if (type == null) {
			return REGULAR_SUPPORT_TYPE;
		}
		return new SupportType(type);
	}

	public SupportType(String supportType) {
		if (!supportType.equals("")) {
			m_customFolderPrefix = CUSTOMS_SUPPORTS + supportType;
		}
	}

	public String getCustomFolderPrefix() {
		return m_customFolderPrefix;
	}
}
