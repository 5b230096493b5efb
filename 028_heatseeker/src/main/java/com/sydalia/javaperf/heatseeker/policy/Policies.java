/*
 * Ordered collection of Policy entries, mapped by Castor so the whole set can be marshalled to XML
 * or rebuilt with unmarshal. Each mutator updates the backing ArrayList before firing a
 * "policyList" event that carries null as the old value and the live list as the new value.
 * Because the old value is null, PropertyChangeSupport never suppresses these events. Listener
 * support is created lazily on the first registration.
 */
package com.sydalia.javaperf.heatseeker.policy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

public class Policies implements java.io.Serializable{

	/**
	 * Backing store in insertion order; the enumeration, iterator and array views all follow it.
	 */
	private List _policyList;

	/**
	 * Null until the first addPropertyChangeListener call; until then notifications are silently
	 * skipped.
	 */
	private PropertyChangeSupport propertyChangeSupport;

	public Policies() {
		super();
		this._policyList = new ArrayList();
	}

	public void addPolicy(Policy vPolicy) throws IndexOutOfBoundsException {
		_policyList.add(vPolicy);
		notifyPropertyChangeListeners("policyList", null, _policyList);
	}

	/**
	 * Valid indexes are 0..size inclusive; outside that ArrayList throws before the list changes
	 * or any event fires.
	 */
	public void addPolicy(int index, Policy vPolicy) throws IndexOutOfBoundsException {
		_policyList.add(index, vPolicy);
		notifyPropertyChangeListeners("policyList", null, _policyList);
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		if( propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	public java.util.Enumeration enumeratePolicy() {
		return Collections.enumeration(_policyList);
	}

	public Policy getPolicy(int index) throws IndexOutOfBoundsException {
		// Gives a range message such as "not in range [0..1]" for index 4 on a two-entry list, or
		// "[0..-1]" when empty.
		if (index < 0 || index >= _policyList.size()) {
			throw new IndexOutOfBoundsException(
					"getPolicy: Index value '" + index + "' not in range [0.." + (_policyList.size() - 1) + "]");
		}

		return (Policy) _policyList.get(index);
	}

	/**
	 * Handing toArray a Policy[] of exact size makes it fill and return that typed array.
	 */
	public Policy[] getPolicy() {
		int size = _policyList.size();
		Policy[] pArray = new Policy[size];
		return (Policy[]) _policyList.toArray(pArray);
	}

	public int getPolicyCount() {
		return _policyList.size();
	}

	/**
	 * Swallows only ValidationException; any other exception from validation still escapes.
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	public java.util.Iterator iteratePolicy() {
		return _policyList.iterator();
	}

	public void marshal(Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}

	public void marshal(ContentHandler handler) throws java.io.IOException, MarshalException, ValidationException {
		Marshaller.marshal(this, handler);
	}

	protected void notifyPropertyChangeListeners(String propertyName, java.lang.Object oldValue, java.lang.Object newValue) {
		if( propertyChangeSupport == null ) {
			return;
		}
		propertyChangeSupport
				.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void removeAllPolicy() {
		_policyList.clear();
		notifyPropertyChangeListeners("policyList", null, _policyList);
	}

	/**
	 * Fires the event whether or not a matching policy was removed.
	 */
	public boolean removePolicy(Policy vPolicy) {
		boolean removed = _policyList.remove(vPolicy);
		notifyPropertyChangeListeners("policyList", null, _policyList);
		return removed;
	}

	/**
	 * Relies on ArrayList for the bounds check, so a bad index throws before notification.
	 */
	public Policy removePolicyAt(int index) {
		Object obj = _policyList.remove(index);
		notifyPropertyChangeListeners("policyList", null, _policyList);
		return (Policy) obj;
	}

	/**
	 * A true result only means support exists; it does not confirm pcl had been registered.
	 */
	public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
		if( propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * Replaces an existing slot only; unlike addPolicy(int, Policy), index size is rejected here.
	 */
	public void setPolicy(int index, Policy vPolicy) throws IndexOutOfBoundsException {
		if (index < 0 || index >= _policyList.size()) {
			throw new IndexOutOfBoundsException(
					"setPolicy: Index value '" + index + "' not in range [0.." + (_policyList.size() - 1) + "]");
		}

		_policyList.set(index, vPolicy);
		notifyPropertyChangeListeners("policyList", null, _policyList);
	}

	/**
	 * The list is cleared before the array is read, so a null argument leaves the collection empty
	 * when NullPointerException is thrown.
	 */
	public void setPolicy(Policy[] vPolicyArray) {
		_policyList.clear();

		for (int i = 0; i < vPolicyArray.length; i++) {
			_policyList.add(vPolicyArray[i]);
		}
		notifyPropertyChangeListeners("policyList", null, _policyList);
	}

	public static Policies unmarshal(Reader reader) throws MarshalException, ValidationException {
		return (Policies) Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.Policies.class, reader);
	}

	public void validate() throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
