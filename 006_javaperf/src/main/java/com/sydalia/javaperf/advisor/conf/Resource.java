package com.sydalia.javaperf.advisor.conf;

import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Resource.
 */
public class Resource implements java.io.Serializable {

	// --------------------------/
	// - Class/Member Variables -
	// --------------------------/

	/**
	 * Field _dataList
	 */
	private java.util.List _dataList;

	/**
	 * Field propertyChangeSupport
	 */
	private PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -
	// ----------------/

	public Resource() {
		super();
		// The list starts empty, never null, so the count is 0 and the getters return empty
		// results instead of failing.
		this._dataList = new java.util.ArrayList<String>();
	}

	// -----------/
	// - Methods -
	// -----------/

	public void addData(final java.lang.String vData)
			throws IndexOutOfBoundsException {
		// Duplicates and null strings are accepted; listeners get the live list as the new value
		// with null as the old.
		this._dataList.add(vData);
		this.notifyPropertyChangeListeners("dataList", null, _dataList);

	}

	/**
	 * The index may equal the size to append; out-of-range indexes make the list throw before
	 * listeners are told.
	 */
	public void addData(final int index, final java.lang.String vData)
			throws IndexOutOfBoundsException {
		_dataList.add(index, vData);
		this.notifyPropertyChangeListeners("dataList", null, _dataList);

	}

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		// Support is created on the first listener; changes made before that are not reported to
		// anyone.
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Method enumerateData.
	 * 
	 * @return an Enumeration over all java.lang.String elements
	 */
	public java.util.Enumeration enumerateData() {
		return java.util.Collections.enumeration(_dataList);
	}

	/**
	 * @return the data entry at the given index
	 * @param index
	 * @throws IndexOutOfBoundsException
	 *             if the index is out of range
	 */
	public java.lang.String getData(final int index)
			throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _dataList.size()) {
			// The valid range is printed as [0..size-1]; an empty list reads [0..-1].
			throw new IndexOutOfBoundsException("getData: Index value '"
					+ index + "' not in range [0.." + (_dataList.size() - 1)
					+ "]");
		}

		return (java.lang.String) _dataList.get(index);
	}

	/**
	 * Method getData.
	 */
	public java.lang.String[] getData() {
		final java.lang.String[] array = new java.lang.String[0];
		// toArray returns a new array sized to the list, so changing the result does not touch
		// this object.
		return (java.lang.String[]) this._dataList.toArray(array);
	}

	/**
	 * Method getDataCount.
	 * 
	 * @return the size of this collection
	 */
	public int getDataCount() {
		return this._dataList.size();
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
	 * Method iterateData.
	 * 
	 * @return an Iterator over all possible elements in this collection
	 */
	public java.util.Iterator iterateData() {
		// The iterator is over the live list and fails fast if the list changes while iterating.
		return this._dataList.iterator();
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
		// Without a listener there is no support object and nothing is fired.
		if (propertyChangeSupport == null) {
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	/**
	 * Method removeAllData
	 */
	public void removeAllData() {
		this._dataList.clear();
		this.notifyPropertyChangeListeners("dataList", null, _dataList);

	}

	/**
	 * Method removeData.
	 * 
	 * @param vData
	 * @return true if the object was removed from the collection.
	 */
	public boolean removeData(final java.lang.String vData) {
		// Removes only the first equal string; listeners are notified even when nothing was
		// removed.
		final boolean removed = _dataList.remove(vData);
		this.notifyPropertyChangeListeners("dataList", null, _dataList);
		return removed;
	}

	/**
	 * Method removeDataAt.
	 * 
	 * @param index
	 * @return the element removed from the collection
	 */
	public java.lang.String removeDataAt(final int index) {
		// The list throws for an out-of-range index before any notification.
		final java.lang.Object obj = this._dataList.remove(index);
		this.notifyPropertyChangeListeners("dataList", null, _dataList);
		return (java.lang.String) obj;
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

	public void setData(final int index, final java.lang.String vData)
			throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _dataList.size()) {
			// Unlike add, the index must name an existing element.
			throw new IndexOutOfBoundsException("setData: Index value '" + index
					+ "' not in range [0.." + (_dataList.size() - 1) + "]");
		}

		_dataList.set(index, vData);
		this.notifyPropertyChangeListeners("dataList", null, _dataList);

	}

	/**
	 * Clears first, so a null array throws after the old data is already gone; one notification
	 * for the whole copy.
	 */
	public void setData(final java.lang.String[] vDataArray) {
		// -- copy array
		_dataList.clear();

		for (int i = 0; i < vDataArray.length; i++) {
			this._dataList.add(vDataArray[i]);
		}

		this.notifyPropertyChangeListeners("dataList", null, _dataList);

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
	 * @return the unmarshaled com.sydalia.javaperf.advisor.conf.Resource
	 */
	public static com.sydalia.javaperf.advisor.conf.Resource unmarshal(
			final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Returns a new instance with no listeners attached.
		return (com.sydalia.javaperf.advisor.conf.Resource) Unmarshaller
				.unmarshal(
						com.sydalia.javaperf.advisor.conf.Resource.class,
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
