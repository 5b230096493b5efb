package com.sydalia.javaperf.instrument.conf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Class Methods.
 */
public class Methods implements java.io.Serializable {

	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	/**
	 * Field _captureMethod.
	 */
	private CaptureMethod _captureMethod;

	/**
	 * Field _methodList.
	 */
	private List _methodList;

	/**
	 * Field _constructorList.
	 */
	private List _constructorList;

	/**
	 * Field _clientType.
	 */
	private String _clientType = "CONFIGURATION";

	private java.beans.PropertyChangeSupport propertyChangeSupport;

	//----------------/
	//- Constructors -/
	//----------------/

	public Methods() {
		super();
		// No listener can exist yet in the constructor, so no event is seen here.
		setClientType("CONFIGURATION");
		// Both lists are created here and never replaced, so their getters never return null and
		// listeners always get the same list object.
		_methodList = new ArrayList();
		_constructorList = new ArrayList();
	}

	//-----------/
	//- Methods -/
	//-----------/

	/**
	 * 
	 * 
	 * @param vConstructor
	 * @throws IndexOutOfBoundsException
	 */
	public void addConstructor(final Constructor vConstructor)
			throws IndexOutOfBoundsException {
		_constructorList.add(vConstructor);
		// The old value is null and the new value is the live list itself, so listeners cannot see
		// the prior contents and may see later edits.
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vConstructor
	 * @throws IndexOutOfBoundsException
	 */
	public void addConstructor(final int index, final Constructor vConstructor)
			throws IndexOutOfBoundsException {
		// ArrayList.add with an index allows index equal to size, which appends; beyond that it
		// throws IndexOutOfBoundsException.
		_constructorList.add(index, vConstructor);
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
	}

	/**
	 * 
	 * 
	 * @param vMethod
	 * @throws IndexOutOfBoundsException
	 */
	public void addMethod(final Method vMethod) throws IndexOutOfBoundsException {
		_methodList.add(vMethod);
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vMethod
	 * @throws IndexOutOfBoundsException
	 */
	public void addMethod(final int index, final Method vMethod)
			throws IndexOutOfBoundsException {
		// Index equal to getMethodCount appends; a larger or negative index throws before any
		// event fires.
		_methodList.add(index, vMethod);
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
	}

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param listener
	 */
	public void addPropertyChangeListener(
	    final java.beans.PropertyChangeListener listener) {
	        if (this.propertyChangeSupport == null) {
	            // This object is passed as the event source that listeners receive.
	            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
	        }
	        this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * 
	 * 
	 * @return Enumeration
	 */
	public Enumeration enumerateConstructor() {
		// The enumeration reads the live list; changing the list while enumerating can fail.
		return Collections.enumeration(_constructorList);
	}

	/**
	 * 
	 * 
	 * @return Enumeration
	 */
	public Enumeration enumerateMethod() {
		return Collections.enumeration(_methodList);
	}

	/**
	 * Method getCaptureMethod.
	 * 
	 * @return the captureMethod
	 */
	public CaptureMethod getCaptureMethod() {
		return this._captureMethod;
	}

	/**
	 * Returns the value of field 'clientType'.
	 * 
	 * @return the clientType
	 */
	public String getClientType() {
		return this._clientType;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @return Constructor
	 * @throws IndexOutOfBoundsException
	 */
	public Constructor getConstructor(final int index)
			throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _constructorList.size()) {
			// An empty list gives the range "[0..-1]" in the message, for example index 0 with
			// size 0.
			throw new IndexOutOfBoundsException(
					"getConstructor: Index value '" + index + "' not in range ["
							+ 0 + ".." + (_constructorList.size() - 1) + "]");
		}

		return (Constructor) _constructorList.get(index);
	}

	/**
	 * Method getConstructor.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return this collection as an Array
	 */
	public Constructor[] getConstructor() {
		// A zero-length array makes toArray allocate a correctly typed array of the full size.
		Constructor[] array = new Constructor[0];
		return (Constructor[]) this._constructorList.toArray(array);
	}

	/**
	 * 
	 * 
	 * @return int
	 */
	public int getConstructorCount() {
		return _constructorList.size();
	}

	/**
	 * 
	 * 
	 * @param index
	 * @return Method
	 * @throws IndexOutOfBoundsException
	 */
	public Method getMethod(final int index) throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _methodList.size()) {
			throw new IndexOutOfBoundsException("getMethod: Index value '"
					+ index + "' not in range [" + 0 + ".."
					+ (_methodList.size() - 1) + "]");
		}

		return (Method) _methodList.get(index);
	}

	/**
	 * Method getMethod.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return this collection as an Array
	 */
	public Method[] getMethod() {
		Method[] array = new Method[0];
		// Returns a new array; changing it does not change the list, though the Method objects are
		// shared.
		return (Method[]) _methodList.toArray(array);
	}

	/**
	 * 
	 * 
	 * @return int
	 */
	public int getMethodCount() {
		return _methodList.size();
	}

	/**
	 * Is this instance's data valid with respect to the XML schema ? Also applies key
	 * access restrictions.
	 * 
	 * @return true if object data is valid with respect to the schema.
	 */
	public boolean isValid() {
		try {
			// Validation errors become false with no detail kept.
			this.validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * Method iterateConstructor.
	 * 
	 * @return an Iterator over all elements in this collection
	 */
	public Iterator iterateConstructor() {
		// The iterator is live, so its remove changes the list without firing a listener event.
		return _constructorList.iterator();
	}

	/**
	 * Method iterateMethod.
	 * 
	 * @return an Iterator over all elements in this collection
	 */
	public Iterator iterateMethod() {
		return _methodList.iterator();
	}

	/**
	 * Marshals the object to the specified stream as XML.
	 * 
	 * @param out
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	}

	/**
	 * Marshals the object to the specified SAX DocumentHandler.
	 * 
	 * @param handler
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
			throws java.io.IOException, org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners
	 * 
	 * @param fieldName
	 * @param oldFieldValue
	 * @param newFieldValue
	 */
	protected void notifyPropertyChangeListeners(
	    final String fieldName,
	    final Object oldFieldValue,
	    final Object newFieldValue) {
	        if (this.propertyChangeSupport == null) {
	            return;
	        }

	        // Because the old value is null, list events are always delivered, even when the list
	        // did not change.
	        this.propertyChangeSupport.firePropertyChange(fieldName, oldFieldValue, newFieldValue);
	}

	public void removeAllConstructor() {
		// Notifies even when the list was already empty.
		_constructorList.clear();
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
	}

	public void removeAllMethod() {
		_methodList.clear();
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
	}

	/**
	 * 
	 * 
	 * @param vConstructor
	 * @return boolean
	 */
	public boolean removeConstructor(final Constructor vConstructor) {
		// Fires an event even when nothing was removed; check the return value for that.
		boolean removed = _constructorList.remove(vConstructor);
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
		return removed;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @return Constructor
	 */
	public Constructor removeConstructorAt(final int index) {
		// A bad index throws from ArrayList before any event fires.
		Object obj = _constructorList.remove(index);
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
		return (Constructor) obj;
	}

	/**
	 * 
	 * 
	 * @param vMethod
	 * @return boolean
	 */
	public boolean removeMethod(final Method vMethod) {
		boolean removed = _methodList.remove(vMethod);
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
		return removed;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @return Method
	 */
	public Method removeMethodAt(final int index) {
		// A bad index throws before any event fires.
		Object obj = _methodList.remove(index);
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
		return (Method) obj;
	}

	/**
	 * Method removePropertyChangeListener
	 * 
	 * @param listener
	 * @return boolean
	 */
	public boolean removePropertyChangeListener(
	    final java.beans.PropertyChangeListener listener) {
	//-------------------------------------/
	//- Code to remove a PropertyChangeListener. -/
	//-------------------------------------/

	        if (this.propertyChangeSupport == null) {
	            // False only means no listener was ever added.
	            return false;
	        }
	        this.propertyChangeSupport.removePropertyChangeListener(listener);

	        return true;
	}

	/**
	 * Sets the value of field 'captureMethod'.
	 * 
	 * @param captureMethod the value of field 'captureMethod'.
	 */
	public void setCaptureMethod(final CaptureMethod captureMethod) {
		final Object oldCaptureMethod = this._captureMethod;
		this._captureMethod = captureMethod;
		this.notifyPropertyChangeListeners("captureMethod", oldCaptureMethod,
				this._captureMethod);
	}

	/**
	 * Sets the value of field 'clientType'.
	 * 
	 * @param clientType the value of field 'clientType'.
	 */
	public void setClientType(final String clientType) {
		final Object oldClientType = this._clientType;
		this._clientType = clientType;
		this.notifyPropertyChangeListeners("clientType", oldClientType,
				this._clientType);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vConstructor
	 * @throws IndexOutOfBoundsException
	 */
	public void setConstructor(final int index, final Constructor vConstructor)
			throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _constructorList.size()) {
			// Unlike addConstructor with an index, index equal to size is rejected here.
			throw new IndexOutOfBoundsException(
					"setConstructor: Index value '" + index
							+ "' not in range [" + 0 + ".."
							+ (_constructorList.size() - 1) + "]");
		}

		_constructorList.set(index, vConstructor);
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
	}

	/**
	 * 
	 * 
	 * @param vConstructorArray
	 */
	public void setConstructor(final Constructor[] vConstructorArray) {
		// -- copy array
		_constructorList.clear();

		// A null array throws NullPointerException after the list has already been cleared,
		// leaving it empty with no event.
		for (int i = 0; i < vConstructorArray.length; i++) {
			_constructorList.add(vConstructorArray[i]);
		}
		notifyPropertyChangeListeners("constructorList", null,
				_constructorList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vMethod
	 * @throws IndexOutOfBoundsException
	 */
	public void setMethod(final int index, final Method vMethod)
			throws IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= _methodList.size()) {
			throw new IndexOutOfBoundsException("setMethod: Index value '"
					+ index + "' not in range [" + 0 + ".."
					+ (_methodList.size() - 1) + "]");
		}

		_methodList.set(index, vMethod);
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
	}

	/**
	 * 
	 * 
	 * @param vMethodArray
	 */
	public void setMethod(final Method[] vMethodArray) {
		// -- copy array
		_methodList.clear();

		// Entries are copied one by one, so later changes to the array do not touch the list; a
		// null array leaves the list empty.
		for (int i = 0; i < vMethodArray.length; i++) {
			_methodList.add(vMethodArray[i]);
		}
		notifyPropertyChangeListeners("methodList", null,
				_methodList);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return the unmarshaled methods
	 */
	public static com.sydalia.javaperf.instrument.conf.Methods unmarshal(
	    final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// The reader is not closed here; the cast relies on Castor creating this class.
		return (com.sydalia.javaperf.instrument.conf.Methods) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.Methods.class, reader);
	}

	/**
	 * 
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
