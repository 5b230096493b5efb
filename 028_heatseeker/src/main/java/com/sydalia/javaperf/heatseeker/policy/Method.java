/*
 * Holds a single method name as a Castor-mappable bean that can be written to XML, read back with
 * unmarshal and checked with validate. Change listeners are optional: the PropertyChangeSupport
 * appears only when the first listener is added, and setName is the only mutator that fires an
 * event.
 */
package com.sydalia.javaperf.heatseeker.policy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

public class Method implements java.io.Serializable   {

	private String _name;

	/**
	 * Lazily created in addPropertyChangeListener; null means no listener was ever added, so
	 * notifications are skipped.
	 */
	private PropertyChangeSupport propertyChangeSupport;

	public Method() {
		super();
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		if( propertyChangeSupport == null ) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns false only for ValidationException; other runtime failures from the Castor validator
	 * propagate.
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (ValidationException vex) {
			return false;
		}
		return true;
	}

	public void marshal(Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}

	public void marshal(ContentHandler handler) throws IOException, MarshalException, ValidationException {
		Marshaller.marshal(this, handler);
	}

	protected void notifyPropertyChangeListeners(String propertyName, java.lang.Object oldValue, java.lang.Object newValue) {
		if( propertyChangeSupport == null ) {
			return;
		}
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * True means a support object exists, not that pcl was actually registered.
	 */
	public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
		if( propertyChangeSupport == null ) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * PropertyChangeSupport drops the event when the old and new names are equal and non-null, so
	 * setting "foo" twice notifies once.
	 */
	public void setName(String name) {
		Object oldName = _name;
		this._name = name;
		notifyPropertyChangeListeners("name", oldName, _name);
	}

	public static Method unmarshal(Reader reader) throws MarshalException, ValidationException {
		return (Method) Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.Method.class, reader);
	}

	public void validate() throws ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
