/*
 * Describes one configured policy, holding a class name, an identifier and three boolean switches,
 * as a Castor-mappable bean with XML marshal, unmarshal and validate. Each boolean has a companion
 * _has_ flag recording whether a value was set explicitly. Setters raise that flag; delete methods
 * lower it but leave the value itself unchanged. Changes go through a lazily created
 * PropertyChangeSupport, so nothing fires until a listener is added.
 */
package com.sydalia.javaperf.heatseeker.policy;

import java.beans.PropertyChangeSupport;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

public class Policy implements java.io.Serializable {
	private String _classname;

	private boolean _enabled;

	/**
	 * True only after setEnabled; a false _enabled with this flag false means the value was never
	 * given, not that it was set to false.
	 */
	private boolean _has_enabled;

	private boolean _minOverheadPolicy;

	/**
	 * Presence flag for _minOverheadPolicy, raised by its setter and cleared by
	 * deleteMinOverheadPolicy.
	 */
	private boolean _has_minOverheadPolicy;

	private boolean _runAtExitPolicy;

	/**
	 * Presence flag for _runAtExitPolicy, following the same set and delete rules.
	 */
	private boolean _has_runAtExitPolicy;

	private String _identifier;

	private PropertyChangeSupport propertyChangeSupport;

	public Policy() {
		super();
	}

	public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Clears only the presence flag; getEnabled and isEnabled keep returning the last value. The
	 * old value is autoboxed and the new one is null, so the event is never suppressed.
	 */
	public void deleteEnabled() {
		this._has_enabled = false;
		notifyPropertyChangeListeners("enabled", _enabled, null);
	}

	public void deleteMinOverheadPolicy() {
		this._has_minOverheadPolicy = false;
		notifyPropertyChangeListeners("minOverheadPolicy", _minOverheadPolicy, null);
	}

	public void deleteRunAtExitPolicy() {
		this._has_runAtExitPolicy = false;
		notifyPropertyChangeListeners("runAtExitPolicy", _runAtExitPolicy, null);
	}

	public String getClassName() {
		return _classname;
	}

	/**
	 * Reads the same field as isEnabled; both return false until setEnabled is called.
	 */
	public boolean getEnabled() {
		return _enabled;
	}

	public String getIdentifier() {
		return _identifier;
	}

	public boolean getMinOverheadPolicy() {
		return _minOverheadPolicy;
	}

	public boolean getRunAtExitPolicy() {
		return _runAtExitPolicy;
	}

	public boolean hasEnabled() {
		return _has_enabled;
	}

	public boolean hasMinOverheadPolicy() {
		return _has_minOverheadPolicy;
	}

	public boolean hasRunAtExitPolicy() {
		return _has_runAtExitPolicy;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public boolean isMinOverheadPolicy() {
		return _minOverheadPolicy;
	}

	public boolean isRunAtExitPolicy() {
		return _runAtExitPolicy;
	}

	/**
	 * Wraps validate; only ValidationException yields false, and other exceptions propagate.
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

	public void marshal(ContentHandler handler) throws java.io.IOException, MarshalException, ValidationException {
		Marshaller.marshal(this, handler);
	}

	protected void notifyPropertyChangeListeners(String propertyName, java.lang.Object oldValue,
			java.lang.Object newValue) {
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * True means a support object exists, not that pcl was registered.
	 */
	public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	public void setClassName(String classname) {
		java.lang.Object oldClassName = _classname;
		this._classname = classname;
		notifyPropertyChangeListeners("className", oldClassName, _classname);
	}

	/**
	 * Boxes the old and new values so the event carries Booleans. Setting the same value twice,
	 * e.g. true then true, fires nothing the second time because PropertyChangeSupport skips equal
	 * non-null values, yet the presence flag is still set.
	 */
	public void setEnabled(boolean enabled) {
		java.lang.Object oldEnabled = _enabled == true ? Boolean.TRUE : Boolean.FALSE;
		this._enabled = enabled;
		this._has_enabled = true;
		notifyPropertyChangeListeners("enabled", oldEnabled, _enabled ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setIdentifier(String identifier) {
		java.lang.Object oldIdentifier = _identifier;
		this._identifier = identifier;
		notifyPropertyChangeListeners("identifier", oldIdentifier, _identifier);
	}

	/**
	 * Same pattern as setEnabled: store the value, raise the presence flag, and notify only if the
	 * value actually changed.
	 */
	public void setMinOverheadPolicy(boolean minOverheadPolicy) {
		java.lang.Object oldMinOverheadPolicy = _minOverheadPolicy == true ? Boolean.TRUE : Boolean.FALSE;
		this._minOverheadPolicy = minOverheadPolicy;
		this._has_minOverheadPolicy = true;
		notifyPropertyChangeListeners("minOverheadPolicy", oldMinOverheadPolicy,
				_minOverheadPolicy ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setRunAtExitPolicy(boolean runAtExitPolicy) {
		java.lang.Object oldRunAtExitPolicy = _runAtExitPolicy == true ? Boolean.TRUE : Boolean.FALSE;
		this._runAtExitPolicy = runAtExitPolicy;
		this._has_runAtExitPolicy = true;
		notifyPropertyChangeListeners("runAtExitPolicy", oldRunAtExitPolicy,
				_runAtExitPolicy ? Boolean.TRUE : Boolean.FALSE);
	}

	public static Policy unmarshal(Reader reader) throws MarshalException, ValidationException {
		return (Policy) Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.Policy.class, reader);
	}

	public void validate() throws ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
