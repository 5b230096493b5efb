package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.util.roles.core.resources.types.ResourceType;

/**
 * 
 * Represents parameters targeted by the permission operation are identifiers or hardcoded constants.
 * Parameters may be any type of {@link ResourceType}. Possible values for an identifier are:<ul>
 * <li> a hard coded Id e.g. 12345.
 * <li> '*' for all (ANY)
 * <li> '-' for none.
 * 
 * @see ResourceType
 * 
 */
public class Identifier {

	private ResourceType m_identifierResourceType;
	private String m_identifierValue;

	/**
	 * Instantiates an identifier.
	 * 
	 * @param identifierResourceType type of resource for this identifier.
	 * @param identifierValue value for this identifier.
	 */
	public Identifier(ResourceType identifierResourceType, String identifierValue) {
		super();
		m_identifierResourceType = identifierResourceType;
		m_identifierValue = identifierValue;
	}

	/**
	 * Checks if the type of the identifier (name of resource or group of resources) is the same as the provided identifierResourceType.
	 * 
	 * @param identifierResourceType type to be compared to.
	 * @return <li>true if the identifier type is same as the provided.
	 * <li>false otherwise.
	 */
	public boolean isOfType(ResourceType identifierResourceType) {
		// Equality is delegated to the stored type, so a null stored type throws rather than
		// returning false.
		if (m_identifierResourceType.equals(identifierResourceType)) {
			return true;
		}

		return false;
	}

	/**
	 * Checks if this value is * or ? or the identifier. An identifier whose value is - always returns false.
	 * 
	 * @param identifierValue value to be compared.
	 * @return <li>true if identifier value holds the provided value.
	 * <li>true in case this identifier's value is '*' or '?', or the provided identifierValue is '?'
	 * <li>false otherwise.
	 */
	public boolean isValue(String identifierValue) {
		// Throws NullPointerException when no value was set, and the argument must be non-null
		// unless this value is '-' or '*'.
		if (m_identifierValue.equals("-"))
			return false;

		// A '?' on either side matches any value, and '*' held here matches anything; only a held
		// '-' is checked first and overrides all of these.
		if (m_identifierValue.equals("*") || (identifierValue.equals("?")) || (m_identifierValue.equals("?"))) {
			return true;
		} else if (m_identifierValue.equals(identifierValue)) {
			return true;
		}

		return false;
	}

	/**
	 * @return true if a '*' is defined.
	 */
	public boolean isAllPermitted() {
		if (m_identifierValue.equals("*"))
			return true;
		return false;
	}

	/**
	 * @return the identifierValue
	 */
	public String getValue() {
		return m_identifierValue;
	}

	/**
	 * @param newValue the value to set
	 */
	public void setValue(String newValue) {
		m_identifierValue = newValue;
	}

	/**
	 * @return the identifierType
	 */
	public ResourceType getType() {
		return m_identifierResourceType;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Example: a type printing as X with value 12345 gives "X-12345"; the '-' here is a
		// separator, not the "none" value.
		return new StringBuffer().append(m_identifierResourceType).append("-").append(m_identifierValue).toString();
	}
}
