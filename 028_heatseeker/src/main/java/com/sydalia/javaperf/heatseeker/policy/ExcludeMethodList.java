package com.sydalia.javaperf.heatseeker.policy;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
*
* . List of methods to be excluded from being instrumented
*/
public class ExcludeMethodList implements java.io.Serializable 
{
	/**
	 * Created when the first listener registers. Until then, notifications return at once.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;


	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	/**
	* . List of methods to be excluded from being instrumented
	*
	*/
	private java.util.List _methodList;


	//----------------/
	//- Constructors -/
	//----------------/

	public ExcludeMethodList() 
	{
		super();
		// This is the only assignment, so _methodList is never null and starts empty.
		_methodList = new ArrayList();
	}


	//-----------/
	//- Methods -/
	//-----------/

	/**
	* Method addMethod.
	* 
	* @param vMethod
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	*/
	public void addMethod(
			final com.sydalia.javaperf.heatseeker.policy.Method vMethod)
	throws java.lang.IndexOutOfBoundsException 
	{
		// Appends as given; nulls and duplicates are kept.
		_methodList.add(vMethod);
		// A null old value means the event always fires, carrying the live list rather than a
		// copy.
		notifyPropertyChangeListeners("methodList", null, _methodList);
		return;
	} //-- void addMethod(com.sydalia.javaperf.heatseeker.policy.Method) 

	/**
	* Method addMethod.
	* 
	* @param index
	* @param vMethod
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	*/
	public void addMethod(
			final int index, 
			final com.sydalia.javaperf.heatseeker.policy.Method vMethod)
	throws java.lang.IndexOutOfBoundsException
	{
		// An index equal to the size appends. Anything outside 0..size throws from ArrayList with
		// no event.
		_methodList.add(index, vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
	} //-- void addMethod(int, com.sydalia.javaperf.heatseeker.policy.Method) 

	/**
	 * Registers a PropertyChangeListener
	 * 
	 * @param pcl
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) 
	{
		if (propertyChangeSupport == null)
		{
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	* Method enumerateMethod.
	* 
	* @return an Enumeration over all possible elements of this
	* collection
	*/
	public java.util.Enumeration enumerateMethod(
	) 
	{
		// Enumerates the live list, so a concurrent change throws ConcurrentModificationException
		// on the next read.
		return java.util.Collections.enumeration(_methodList);
	} //-- java.util.Enumeration enumerateMethod() 

	/**
	* Method getMethod.
	* 
	* @param index
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	* @return the value of the Method at the given index
	*/
	public com.sydalia.javaperf.heatseeker.policy.Method getMethod(
			final int index)
	throws java.lang.IndexOutOfBoundsException
	{
		//-- check bounds for index
		if (index < 0 || index >= _methodList.size()) {
			// An explicit check, so the message carries the method name and range; an empty list
			// reads [0..-1].
			throw new IndexOutOfBoundsException("getMethod: Index value '" + index + "' not in range [0.." + (_methodList.size() - 1) + "]");
		}

		return (com.sydalia.javaperf.heatseeker.policy.Method) _methodList.get(index);
	} //-- com.sydalia.javaperf.heatseeker.policy.Method getMethod(int) 

	/**
	* Method getMethod.Returns the contents of the collection in
	* an Array.  <p>Note:  Just in case the collection contents
	* are changing in another thread, we pass a 0-length Array of
	* the correct type into the API call.  This way we <i>know</i>
	* that the Array returned is of exactly the correct length.
	* 
	* @return this collection as an Array
	*/
	public com.sydalia.javaperf.heatseeker.policy.Method[] getMethod(
	) 
	{
		// The zero-length array only fixes the element type. toArray returns a new array sized to
		// the list, detached from it.
		com.sydalia.javaperf.heatseeker.policy.Method[] array = new com.sydalia.javaperf.heatseeker.policy.Method[0];
		return (com.sydalia.javaperf.heatseeker.policy.Method[]) _methodList.toArray(array);
	} //-- com.sydalia.javaperf.heatseeker.policy.Method[] getMethod() 

	/**
	* Method getMethodCount.
	* 
	* @return the size of this collection
	*/
	public int getMethodCount(
	) 
	{
		return _methodList.size();
	} //-- int getMethodCount() 

	/**
	* Method isValid.
	* 
	* @return true if this object is valid according to the schema
	*/
	public boolean isValid(
	) 
	{
		// Other runtime exceptions from validate are not caught.
		try {
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} //-- boolean isValid() 

	/**
	* Method iterateMethod.
	* 
	* @return an Iterator over all possible elements in this
	* collection
	*/
	public java.util.Iterator iterateMethod(
	) 
	{
		// Iterator.remove edits the list silently, without a property change event.
		return _methodList.iterator();
	} //-- java.util.Iterator iterateMethod() 

	/**
	* Method marshal.
	* 
	* @param out
	*/
	public void marshal(
			final java.io.Writer out)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		Marshaller.marshal(this, out);
	} //-- void marshal(java.io.Writer) 

	/**
	* Method marshal.
	* 
	* @param handler
	*/
	public void marshal(
			final org.xml.sax.ContentHandler handler)
	throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		Marshaller.marshal(this, handler);
	} //-- void marshal(org.xml.sax.ContentHandler) 

	/**
	* Signal the PropertyChangeListeners that a change occurred in the model.
	* @param fieldName
	* * @param oldValue
	* * @param newValue
	*/
	protected void notifyPropertyChangeListeners(String fieldName,Object oldValue, Object newValue)
	{
		if (propertyChangeSupport==null)
		{
			//no listener registered
			return;
		}
		propertyChangeSupport.firePropertyChange(fieldName,oldValue,newValue);
	} //-- void notify(String,Object,Object)

	/**
	* Method removeAllMethod.
	*/
	public void removeAllMethod(
	) 
	{
		// Notifies even if nothing was cleared.
		_methodList.clear();
		notifyPropertyChangeListeners("methodList", null, _methodList);
	} //-- void removeAllMethod() 

	/**
	* Method removeMethod.
	* 
	* @param vMethod
	* @return true if the object was removed from the collection.
	*/
	public boolean removeMethod(
			final com.sydalia.javaperf.heatseeker.policy.Method vMethod) 
	{
		// Notifies even when removed is false.
		final boolean removed = _methodList.remove(vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
		return removed;
	} //-- boolean removeMethod(com.sydalia.javaperf.heatseeker.policy.Method) 

	/**
	* Method removeMethodAt.
	* 
	* @param index
	* @return the element removed from the collection
	*/
	public com.sydalia.javaperf.heatseeker.policy.Method removeMethodAt(
			final int index) 
	{
		// Unlike getMethod and setMethod, there is no explicit check; a bad index throws before
		// notification.
		final java.lang.Object obj = _methodList.remove(index);
		notifyPropertyChangeListeners("methodList", null, _methodList);
		return (com.sydalia.javaperf.heatseeker.policy.Method) obj;
	} //-- com.sydalia.javaperf.heatseeker.policy.Method removeMethodAt(int) 

	/**
	 * Removes a PropertyChangeListener
	 * 
	 * @return if removal was successful
	 */
	public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) 
	{
		// True means a listener was ever added, not that pcl was found.
		if (propertyChangeSupport==null)
		{
			//nothing to remove from
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	* Method setMethod.
	* 
	* @param index
	* @param vMethod
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	*/
	public void setMethod(
			final int index, 
			final com.sydalia.javaperf.heatseeker.policy.Method vMethod)
	throws java.lang.IndexOutOfBoundsException
	{
		//-- check bounds for index
		if (index < 0 || index >= _methodList.size()) {
			throw new IndexOutOfBoundsException("setMethod: Index value '" + index + "' not in range [0.." + (_methodList.size() - 1) + "]");
		}

		_methodList.set(index, vMethod);
		notifyPropertyChangeListeners("methodList", null, _methodList);
	} //-- void setMethod(int, com.sydalia.javaperf.heatseeker.policy.Method) 

	/**
	* Method setMethod.
	* 
	* @param vMethodArray
	*/
	public void setMethod(
			final com.sydalia.javaperf.heatseeker.policy.Method[] vMethodArray) 
	{
		//-- copy array
		_methodList.clear();

		// Clearing has already happened, so a null array throws here and leaves the list empty
		// without an event.
		for (int i = 0; i < vMethodArray.length; i++) {
			_methodList.add(vMethodArray[i]);
		}
		notifyPropertyChangeListeners("methodList", null, _methodList);
	} //-- void setMethod(com.sydalia.javaperf.heatseeker.policy.Method[]) 

	/**
	* Method unmarshal.
	* 
	* @param reader
	* @return the unmarshaled com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList
	*/
	public static com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList unmarshal(
			final java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Builds a new ExcludeMethodList from the XML read from reader.
		return (com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList) Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList.class, reader);
	} //-- com.sydalia.javaperf.heatseeker.policy.ExcludeMethodList unmarshal(java.io.Reader) 

	/**
	* Method validate.
	* 
	* @throws org.exolab.castor.xml.ValidationException if this
	* object is an invalid instance according to the schema
	*/
	public void validate(
	)
	throws org.exolab.castor.xml.ValidationException
	{
		// Each call uses its own Validator; failure is signalled only by ValidationException.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} //-- void validate() 

}
