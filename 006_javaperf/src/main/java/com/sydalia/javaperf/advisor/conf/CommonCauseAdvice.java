package com.sydalia.javaperf.advisor.conf;

/**
 * Class CommonCauseAdvice: the "common-cause-advice" element of a rule, which holds one resource.
 */
public class CommonCauseAdvice implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -
	// --------------------------/

	/**
	 * Field _resource
	 */
	private Resource _resource;

	// -----------/
	// - Methods -
	// -----------/

	/**
	 * Returns the value of field 'resource'.
	 * 
	 * @return the value of field 'Resource'.
	 */
	public com.sydalia.javaperf.advisor.conf.Resource getResource() {
		// Null until setResource is called.
		return this._resource;
	}

	/**
	 * Sets the value of field 'resource'.
	 * 
	 * @param resource
	 *            the value of field 'resource'.
	 */
	public void setResource(final com.sydalia.javaperf.advisor.conf.Resource resource) {
		// Held as given, not copied; null clears the resource.
		this._resource = resource;
	}
}
