package com.sydalia.javaperf.advisor.conf;

import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class ResponseTimeAdvice.
 */
public class ResponseTimeAdvice implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -
	// --------------------------/

	/**
	 * Field _resource
	 */
	private Resource _resource;

	/**
	 * Field propertyChangeSupport
	 */
	private PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -
	// ----------------/

	public ResponseTimeAdvice() {
		// The resource starts null until set or unmarshalled; getResource returns null until then.
		super();
	}

	// -----------/
	// - Methods -
	// -----------/

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			// Support is created on the first listener; earlier changes to resource are not
			// reported.
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Returns the value of field 'resource'.
	 * 
	 * @return the value of field 'Resource'.
	 */
	public com.sydalia.javaperf.advisor.conf.Resource getResource() {
		// Returns the shared instance, so changes made through it reach this object but fire no
		// event here.
		return this._resource;
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		try {
			// Any validation failure becomes false and its details are lost.
			this.validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * Method marshal.
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the
	 *             schema
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, out);
	}

	/**
	 * Method marshal.
	 * 
	 * @param handler
	 * @throws java.io.IOException
	 *             if an IOException occurs during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the
	 *             schema
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
			throws java.io.IOException,
			org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners.
	 * 
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 */
	protected void notifyPropertyChangeListeners(final String fieldName,
			final Object oldValue, final Object newValue) {
		if (propertyChangeSupport == null) {
			// Without a listener nothing is fired.
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	/**
	 * Method removePropertyChangeListener.
	 * 
	 * @param pcl
	 * @return true if the PropertyChangeListener was removed.
	 */
	public boolean removePropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			// True only means support exists, not that pcl was registered.
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * Sets the value of field 'resource'.
	 * 
	 * @param resource
	 *            the value of field 'resource'.
	 */
	public void setResource(
			final com.sydalia.javaperf.advisor.conf.Resource resource) {
		// Keeps the old reference so listeners get both; setting the same instance again fires no
		// event.
		java.lang.Object oldResource = this._resource;
		this._resource = resource;
		this.notifyPropertyChangeListeners("resource", oldResource,
				this._resource);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @return the unmarshaled
	 *         com.sydalia.javaperf.advisor.conf.ResponseTimeAdvice
	 */
	public static com.sydalia.javaperf.advisor.conf.ResponseTimeAdvice unmarshal(
			final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Returns a new instance with no listeners attached.
		return (com.sydalia.javaperf.advisor.conf.ResponseTimeAdvice) Unmarshaller
				.unmarshal(
						com.sydalia.javaperf.advisor.conf.ResponseTimeAdvice.class,
						reader);
	}

	/**
	 * 
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
