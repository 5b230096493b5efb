package com.sydalia.shared.util.roles.core.login;

import com.sydalia.infra.tree.core.I3Instance;

import org.jdom.Element;

/**
 * An instance that an external login may see, as the login answer lists it: its id and
 * technology.
 */
public class LoginInstance {
	private String m_instanceId;
	private String m_technologyCode;

	public LoginInstance(Element instance) {
		// getChildText gives null when the child is missing.
		m_instanceId = instance.getChildText(I3Instance.INSTANCE_ID);
		m_technologyCode = instance.getChildText(I3Instance.TECHNOLOGY_CODE);
	}

	/**
	 * @return the instance id
	 */
	public String getKey() {
		return m_instanceId;
	}

	/**
	 * @return whether the instance is of the technology
	 */
	public boolean technology(String technologyCode) {
		// Case is ignored, so "abc" matches "ABC". A null argument, or an instance with no
		// technology code, never matches.
		return technologyCode != null && technologyCode.equalsIgnoreCase(m_technologyCode);
	}
}
