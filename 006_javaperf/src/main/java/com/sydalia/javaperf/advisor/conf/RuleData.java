package com.sydalia.javaperf.advisor.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Class RuleData.
 */
public class RuleData implements java.io.Serializable {


	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	private List _dataItemsList;

	/**
	 * Null until the first listener is added, so list changes made before then are never reported.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	//----------------/
	//- Constructors -/
	//----------------/

	public RuleData() {
		super();
		_dataItemsList = new ArrayList();
	}


	//-----------/
	//- Methods -/
	//-----------/

	/**
	 * 
	 * 
	 * @param vDataItems
	 */
	public void addDataItems(DataItems vDataItems) throws java.lang.IndexOutOfBoundsException {
		// Null elements and duplicates are accepted; the list applies no checks of its own.
		_dataItemsList.add(vDataItems);
		// The old value is always null and the new value is the list itself, not a copy, so an
		// event is always fired and listeners see later changes through the same reference.
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vDataItems
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 */
	public void addDataItems(int index, DataItems vDataItems) throws java.lang.IndexOutOfBoundsException {
		// Valid positions run from 0 to the current size inclusive, so index == size appends;
		// anything else comes from ArrayList as IndexOutOfBoundsException, and then no event is
		// fired.
		_dataItemsList.add(index, vDataItems);
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
	}

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * 
	 * 
	 * @return Enumeration
	 */
	public Enumeration enumerateDataItems() {
		// The enumeration reads the live list; changing the list while enumerating can throw
		// ConcurrentModificationException.
		return Collections.enumeration(_dataItemsList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 * @return the value of the DataItems at the given index
	 */
	public DataItems getDataItems(int index) throws java.lang.IndexOutOfBoundsException {
		//-- check bounds for index
		if (index < 0 || index >= _dataItemsList.size()) {
			// On an empty list the message reads "[0..-1]", because size() - 1 is -1.
			throw new IndexOutOfBoundsException("getDataItems: Index value '" + index + "' not in range [0.." + (_dataItemsList.size() - 1) + "]");
		}

		return (DataItems) _dataItemsList.get(index);
	}

	/**
	 * 
	 * 
	 * @return DataItems
	 */
	public DataItems[] getDataItems() {
		// Returns a new array, so resizing it does not affect this list, but the DataItems objects
		// in it are shared with the list.
		int size = _dataItemsList.size();
		DataItems[] mArray = new DataItems[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (DataItems) _dataItemsList.get(index);
		}
		return mArray;
	}

	/**
	 * 
	 * 
	 * @return int
	 */
	public int getDataItemsCount() {
		return this._dataItemsList.size();
	}

	/**
	 * Method isValid.
	 * 
	 * @return true if this object is valid according to the schema
	 */
	public boolean isValid() {
		try {
			validate();
		} catch (ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * Method iterateDataItems.
	 * 
	 * @return Iterator
	 */
	public Iterator iterateDataItems() {
		// The iterator is live; a change made through this class while iterating makes the next
		// step throw ConcurrentModificationException.
		return _dataItemsList.iterator();
	}

	/**
	 * 
	 * 
	 * @param out
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 */
	public void marshal(java.io.Writer out) throws MarshalException, ValidationException {
		Marshaller.marshal(this, out);
	}

	/**
	 * 
	 * 
	 * @param handler
	 * @throws java.io.IOException	if an IOException occurs during
	 * marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 */
	public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException, MarshalException, ValidationException {
		Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners.
	 * 
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 */
	protected void notifyPropertyChangeListeners(java.lang.String fieldName, java.lang.Object oldValue, java.lang.Object newValue) {
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public void removeAllDataItems() {
		// An event is fired even when the list was already empty.
		_dataItemsList.clear();
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
	}

	/**
	 * 
	 * 
	 * @param vDataItems
	 * @return boolean
	 */
	public boolean removeDataItems(DataItems vDataItems) {
		// The event is fired whether or not anything was removed; the return value tells which.
		// Equality is decided by DataItems.equals.
		boolean removed = _dataItemsList.remove(vDataItems);
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
		return removed;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @return DataItems
	 */
	public DataItems removeDataItemsAt(int index) {
		// Unlike the getter, there is no custom bounds check; ArrayList throws for a bad index
		// before any event is fired.
		Object obj = _dataItemsList.remove(index);
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
		return (DataItems) obj;
	}

	/**
	 * Method removePropertyChangeListener.
	 * 
	 * @param pcl
	 * @return true if listener support exists and removal was attempted, false otherwise
	 */
	public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vDataItems
	 * @throws java.lang.IndexOutOfBoundsException if the index
	 * given is outside the bounds of the collection
	 */
	public void setDataItems(int index, DataItems vDataItems) throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _dataItemsList.size()) {
			throw new IndexOutOfBoundsException("setDataItems: Index value '" + index + "' not in range [0.." + (_dataItemsList.size() - 1) + "]");
		}

		// The set is only reached after the explicit bounds check, so index == size cannot append
		// here.
		_dataItemsList.set(index, vDataItems);
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
	}

	/**
	 * 
	 * 
	 * @param vDataItemsArray
	 */
	public void setDataItems(DataItems[] vDataItemsArray) {
		//-- copy array
		_dataItemsList.clear();

		// The list is cleared before the array is read, so a null array throws
		// NullPointerException with the list left empty and no event fired. An empty array clears
		// the list.
		for (int i = 0; i < vDataItemsArray.length; i++) {
			_dataItemsList.add(vDataItemsArray[i]);
		}
		notifyPropertyChangeListeners("dataItemsList", null, _dataItemsList);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws MarshalException	if object is
	 * null or if any SAXException is thrown during marshaling
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 * @return the unmarshaled RuleData
	 */
	public static RuleData unmarshal(java.io.Reader reader) throws MarshalException, ValidationException {
		// Castor returns Object; the cast fails if the root element maps to a different class.
		return (RuleData) Unmarshaller.unmarshal(com.sydalia.javaperf.advisor.conf.RuleData.class, reader);
	}

	/**
	 * 
	 * 
	 * @throws ValidationException	if this
	 * object is an invalid instance according to the schema
	 */
	public void validate() throws ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
