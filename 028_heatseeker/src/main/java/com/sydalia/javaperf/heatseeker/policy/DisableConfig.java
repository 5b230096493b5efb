package com.sydalia.javaperf.heatseeker.policy;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
*
* . List of survey calibration methods
*/
public class DisableConfig implements java.io.Serializable 
{
	/**
	 * Created at the first addPropertyChangeListener call. While it is null, every change
	 * notification is skipped.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;


	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	/**
	* . List of survey calibration methods
	*
	*/
	private java.util.List _surveyCalibrationMethodList;


	//----------------/
	//- Constructors -/
	//----------------/

	public DisableConfig() 
	{
		super();
		// This is the only assignment, so the list is never null; it starts empty.
		_surveyCalibrationMethodList = new ArrayList();
	}


	//-----------/
	//- Methods -/
	//-----------/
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
	* Method addSurveyCalibrationMethod.
	* 
	* @param vSurveyCalibrationMethod
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	*/
	public void addSurveyCalibrationMethod(
			final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod vSurveyCalibrationMethod)
	throws java.lang.IndexOutOfBoundsException 
	{
		// Appends as given; nulls and duplicates are kept.
		_surveyCalibrationMethodList.add(vSurveyCalibrationMethod);
		// The old value is null, so PropertyChangeSupport always fires. Listeners get the live
		// list, not a snapshot.
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
		return;
	} //-- void addSurveyCalibrationMethod(com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) 

	/**
	* Method addSurveyCalibrationMethod.
	* 
	* @param index
	* @param vSurveyCalibrationMethod
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	*/
	public void addSurveyCalibrationMethod(
			final int index, 
			final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod vSurveyCalibrationMethod)
	throws java.lang.IndexOutOfBoundsException
	{
		// The index may equal the size to append. A larger or negative index makes ArrayList throw
		// before any event fires.
		_surveyCalibrationMethodList.add(index, vSurveyCalibrationMethod);
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
	} //-- void addSurveyCalibrationMethod(int, com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) 

	/**
	* Method enumerateSurveyCalibrationMethod.
	* 
	* @return an Enumeration over all possible elements of this
	* collection
	*/
	public java.util.Enumeration enumerateSurveyCalibrationMethod(
	) 
	{
		// Backed by an iterator over the live list, so changing the list during enumeration throws
		// ConcurrentModificationException.
		return java.util.Collections.enumeration(_surveyCalibrationMethodList);
	} //-- java.util.Enumeration enumerateSurveyCalibrationMethod() 

	/**
	* Method getSurveyCalibrationMethod.
	* 
	* @param index
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	* @return the value of the SurveyCalibrationMethod at the
	* given index
	*/
	public com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod getSurveyCalibrationMethod(
			final int index)
	throws java.lang.IndexOutOfBoundsException
	{
		//-- check bounds for index
		if (index < 0 || index >= _surveyCalibrationMethodList.size()) {
			// Checked here so the message names the method and the valid range; on an empty list
			// the range reads [0..-1].
			throw new IndexOutOfBoundsException("getSurveyCalibrationMethod: Index value '" + index + "' not in range [0.." + (_surveyCalibrationMethodList.size() - 1) + "]");
		}

		return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) _surveyCalibrationMethodList.get(index);
	} //-- com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod getSurveyCalibrationMethod(int) 

	/**
	* Method getSurveyCalibrationMethod.Returns the contents of
	* the collection in an Array.  <p>Note:  Just in case the
	* collection contents are changing in another thread, we pass
	* a 0-length Array of the correct type into the API call. 
	* This way we <i>know</i> that the Array returned is of
	* exactly the correct length.
	* 
	* @return this collection as an Array
	*/
	public com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[] getSurveyCalibrationMethod(
	) 
	{
		// A zero-length array makes toArray allocate one of exact size and type. The result is a
		// copy, so changing it leaves the list alone.
		com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[] array = new com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[0];
		return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[]) _surveyCalibrationMethodList.toArray(array);
	} //-- com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[] getSurveyCalibrationMethod() 

	/**
	* Method getSurveyCalibrationMethodCount.
	* 
	* @return the size of this collection
	*/
	public int getSurveyCalibrationMethodCount(
	) 
	{
		return _surveyCalibrationMethodList.size();
	} //-- int getSurveyCalibrationMethodCount() 

	/**
	* Method isValid.
	* 
	* @return true if this object is valid according to the schema
	*/
	public boolean isValid(
	) 
	{
		// Only ValidationException maps to false; any other exception from validation propagates.
		try {
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} //-- boolean isValid() 

	/**
	* Method iterateSurveyCalibrationMethod.
	* 
	* @return an Iterator over all possible elements in this
	* collection
	*/
	public java.util.Iterator iterateSurveyCalibrationMethod(
	) 
	{
		// Removing through this iterator changes the list without firing an event.
		return _surveyCalibrationMethodList.iterator();
	} //-- java.util.Iterator iterateSurveyCalibrationMethod() 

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
	* Method removeAllSurveyCalibrationMethod.
	*/
	public void removeAllSurveyCalibrationMethod(
	) 
	{
		// Fires even when the list was already empty.
		_surveyCalibrationMethodList.clear();
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
	} //-- void removeAllSurveyCalibrationMethod() 

	/**
	 * Removes a PropertyChangeListener
	 * 
	 * @return if removal was successful
	 */
	public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) 
	{
		// Returns true once any listener was ever added, whether or not pcl itself was registered.
		if (propertyChangeSupport==null)
		{
			//nothing to remove from
			return false;
		}
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	* Method removeSurveyCalibrationMethod.
	* 
	* @param vSurveyCalibrationMethod
	* @return true if the object was removed from the collection.
	*/
	public boolean removeSurveyCalibrationMethod(
			final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod vSurveyCalibrationMethod) 
	{
		// The event fires even when nothing matched and removed is false.
		final boolean removed = _surveyCalibrationMethodList.remove(vSurveyCalibrationMethod);
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
		return removed;
	} //-- boolean removeSurveyCalibrationMethod(com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) 

	/**
	* Method removeSurveyCalibrationMethodAt.
	* 
	* @param index
	* @return the element removed from the collection
	*/
	public com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod removeSurveyCalibrationMethodAt(
			final int index) 
	{
		// No bounds check here: a bad index makes ArrayList throw IndexOutOfBoundsException before
		// any event.
		final java.lang.Object obj = _surveyCalibrationMethodList.remove(index);
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
		return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) obj;
	} //-- com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod removeSurveyCalibrationMethodAt(int) 

	/**
	* Method setSurveyCalibrationMethod.
	* 
	* @param index
	* @param vSurveyCalibrationMethod
	* @throws java.lang.IndexOutOfBoundsException if the index
	* given is outside the bounds of the collection
	*/
	public void setSurveyCalibrationMethod(
			final int index, 
			final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod vSurveyCalibrationMethod)
	throws java.lang.IndexOutOfBoundsException
	{
		//-- check bounds for index
		if (index < 0 || index >= _surveyCalibrationMethodList.size()) {
			throw new IndexOutOfBoundsException("setSurveyCalibrationMethod: Index value '" + index + "' not in range [0.." + (_surveyCalibrationMethodList.size() - 1) + "]");
		}

		_surveyCalibrationMethodList.set(index, vSurveyCalibrationMethod);
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
	} //-- void setSurveyCalibrationMethod(int, com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) 

	/**
	* Method setSurveyCalibrationMethod.
	* 
	* @param vSurveyCalibrationMethodArray
	*/
	public void setSurveyCalibrationMethod(
			final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[] vSurveyCalibrationMethodArray) 
	{
		//-- copy array
		_surveyCalibrationMethodList.clear();

		// The list is already cleared, so a null array throws here and leaves it empty with no
		// event. Elements are copied one by one, so later changes to the array do not reach the
		// list.
		for (int i = 0; i < vSurveyCalibrationMethodArray.length; i++) {
			_surveyCalibrationMethodList.add(vSurveyCalibrationMethodArray[i]);
		}
		notifyPropertyChangeListeners("surveyCalibrationMethodList", null, _surveyCalibrationMethodList);
	} //-- void setSurveyCalibrationMethod(com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod[]) 

	/**
	* Method unmarshal.
	* 
	* @param reader
	* @return the unmarshaled com.sydalia.javaperf.heatseeker.policy.DisableConfig
	*/
	public static com.sydalia.javaperf.heatseeker.policy.DisableConfig unmarshal(
			final java.io.Reader reader)
	throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Returns a new instance built from the XML; the cast relies on Castor creating the class
		// passed in.
		return (com.sydalia.javaperf.heatseeker.policy.DisableConfig) Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.DisableConfig.class, reader);
	} //-- com.sydalia.javaperf.heatseeker.policy.DisableConfig unmarshal(java.io.Reader) 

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
		// A fresh Validator on each call; invalid content is reported by throwing, not by a return
		// value.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} //-- void validate() 

}
