/*
 * Holds an ordered list of Method entries that Castor can marshal to XML and unmarshal back, with
 * optional JavaBeans change notification. Every mutator first changes the backing ArrayList and
 * then fires a "methodList" event. That event's old value is null and its new value is the live
 * list itself, so listeners read the current contents rather than a snapshot. The
 * PropertyChangeSupport is created only when the first listener registers, so until then mutations
 * fire nothing. Duplicate and null entries are accepted, as ArrayList allows them.
 */
package com.sydalia.javaperf.heatseeker.policy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

public class IncludeMethodList implements java.io.Serializable {

	/**
	 * Backing store; insertion order is kept and is the order seen by the enumeration, the
	 * iterator and the array view.
	 */
	private List _methodList;

	/**
	 * Stays null until addPropertyChangeListener runs; the notify and remove methods test for null
	 * before using it.
	 */
	private PropertyChangeSupport propertyChangeSupport;

	public IncludeMethodList() {
		super();
		this._methodList = new ArrayList();
	}

	public void addMethod(Method vMethod) throws IndexOutOfBoundsException {
		_methodList.add(vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
	}

	/**
	 * Index must lie in 0..size inclusive; ArrayList throws IndexOutOfBoundsException otherwise,
	 * and then no event fires.
	 */
	public void addMethod(int index, Method vMethod) throws IndexOutOfBoundsException {
		_methodList.add(index, vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	public java.util.Enumeration enumerateMethod() {
		return Collections.enumeration(_methodList);
	}

	public Method getMethod(int index) throws IndexOutOfBoundsException {
		// Explicit check so the message shows the valid range: with 3 entries, index 5 gives "not
		// in range [0..2]"; an empty list gives "[0..-1]".
		if (index < 0 || index >= _methodList.size()) {
			throw new IndexOutOfBoundsException(
					"getMethod: Index value '" + index + "' not in range [0.." + (_methodList.size() - 1) + "]");
		}

		return (Method) _methodList.get(index);
	}

	/**
	 * A presized typed array makes toArray fill and return that same Method[] rather than an
	 * Object[].
	 */
	public Method[] getMethod() {
		int size = _methodList.size();
		Method[] mArray = new Method[size];
		return (Method[]) _methodList.toArray(mArray);
	}

	public int getMethodCount() {
		return _methodList.size();
	}

	/**
	 * Only ValidationException maps to false; any other exception thrown during validation
	 * propagates to the caller.
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (ValidationException vex) {
			return false;
		}
		return true;
	}

	public Iterator iterateMethod() {
		return _methodList.iterator();
	}

	public void marshal(Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}

	public void marshal(ContentHandler handler) throws IOException, MarshalException, ValidationException {
		Marshaller.marshal(this, handler);
	}

	protected void notifyPropertyChangeListeners(String propertyName, Object oldValue, Object newValue) {
		if( propertyChangeSupport == null ) {
			return;
		}
		propertyChangeSupport
				.firePropertyChange(propertyName, oldValue, newValue);
	}

	public void removeAllMethod() {
		_methodList.clear();
		notifyPropertyChangeListeners("methodList", null, _methodList);
	}

	/**
	 * Listeners are notified even when no entry matched and false is returned.
	 */
	public boolean removeMethod(Method vMethod) {
		boolean removed = _methodList.remove(vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
		return removed;
	}

	/**
	 * No explicit range check here; a bad index gets ArrayList's own IndexOutOfBoundsException
	 * before any event fires.
	 */
	public Method removeMethodAt(int index) {
		Object obj = _methodList.remove(index);
		notifyPropertyChangeListeners("methodList", null, _methodList);
		return (Method) obj;
	}

	/**
	 * Returns true whenever a support object exists, even if pcl was never registered.
	 */
	public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
		if( propertyChangeSupport == null ) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	public void setMethod(int index, Method vMethod) throws IndexOutOfBoundsException {
		if (index < 0 || index >= _methodList.size()) {
			throw new IndexOutOfBoundsException(
					"setMethod: Index value '" + index + "' not in range [0.." + (_methodList.size() - 1) + "]");
		}

		_methodList.set(index, vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
	}

	/**
	 * Clears first, so a null array throws NullPointerException after the old entries are already
	 * gone.
	 */
	public void setMethod(Method[] vMethodArray) {
		_methodList.clear();

		for (int i = 0; i < vMethodArray.length; i++) {
			_methodList.add(vMethodArray[i]);
		}
		notifyPropertyChangeListeners("methodList", null, _methodList);
	}

	public static IncludeMethodList unmarshal(Reader reader)
			throws MarshalException, ValidationException {
		return (IncludeMethodList) Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.IncludeMethodList.class,
				reader);
	}

	public void validate() throws ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
