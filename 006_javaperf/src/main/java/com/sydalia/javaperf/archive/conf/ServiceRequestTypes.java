package com.sydalia.javaperf.archive.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Castor-bound list of service request type strings; every mutation fires a
 * "serviceRequestTypeList" change event to registered listeners, if any.
 */
public class ServiceRequestTypes
implements Serializable
{
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/
    private List _serviceRequestTypeList;
    /**
     * Created lazily by the first addPropertyChangeListener, so it stays null until a listener is
     * added, and notifications are skipped while it is null.
     */
    private PropertyChangeSupport propertyChangeSupport;

    //----------------/
    //- Constructors -/
    //----------------/
    public ServiceRequestTypes() {
        super();
        // The list starts empty rather than null, so count, enumerate and the array getter work on
        // a fresh instance and return zero or empty results.
        _serviceRequestTypeList = new ArrayList();
    }

    //-----------/
    //- Methods -/
    //-----------/
    /**
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * 
     * 
     * @param vServiceRequestType
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addServiceRequestType(String vServiceRequestType)
        throws java.lang.IndexOutOfBoundsException
    {
        _serviceRequestTypeList.add(vServiceRequestType);
        // The old value is always null and the new value is the live list itself, so listeners see
        // the list after the change, not a snapshot, and cannot diff against prior contents.
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
    } //-- void addServiceRequestType(String)

    /**
     * 
     * 
     * @param index
     * @param vServiceRequestType
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addServiceRequestType(int index, String vServiceRequestType)
        throws java.lang.IndexOutOfBoundsException
    {
        // The index may equal the current size, which appends; a negative index or one beyond the
        // size throws IndexOutOfBoundsException from the list.
        _serviceRequestTypeList.add(index, vServiceRequestType);
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
    } //-- void addServiceRequestType(int, String)

    /**
     * Method enumerateServiceRequestType.
     * 
     * @return Enumeration
     */
    public Enumeration enumerateServiceRequestType(
    ) {
        // The enumeration walks the live list, so changing the list while enumerating may fail or
        // give inconsistent results.
        return Collections.enumeration(_serviceRequestTypeList);
    } //-- Enumeration enumerateServiceRequestType() 

    /**
     * Method getServiceRequestType.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getServiceRequestType(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _serviceRequestTypeList.size())) {
            // On an empty list the message reports the range as [0..-1], since size minus one is
            // -1.
            throw new IndexOutOfBoundsException("getServiceRequestType: Index value '" + index + "' not in range [0.." + (_serviceRequestTypeList.size() - 1) + "]");
        }
        
        return (String) _serviceRequestTypeList.get(index);
    } //-- String getServiceRequestType(int) 

    /**
     * Method getServiceRequestType.Returns the contents of the
     * collection in an Array.
     * 
     * @return String
     */
    public String[] getServiceRequestType(
    ) {
        // A zero-length typed array makes toArray allocate a String array of the right size, so
        // the cast to String[] holds.
        String[] array = new String[0];
        return (String[]) _serviceRequestTypeList.toArray(array);
    } //-- String[] getServiceRequestType() 

    /**
     * Method getServiceRequestTypeCount.
     * 
     * @return int
     */
    public int getServiceRequestTypeCount(
    ) {
        return _serviceRequestTypeList.size();
    } //-- int getServiceRequestTypeCount() 

    /**
     * Method isValid.
     * 
     * @return boolean
     */
    public boolean isValid(
    ) {
        try {
            // Any validation failure is reported as false and the exception detail is discarded;
            // call validate directly to see the reason.
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method iterateServiceRequestType.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateServiceRequestType(
    ) {
        // The iterator is backed by the live list, so its remove call changes this object without
        // firing any change event.
        return _serviceRequestTypeList.iterator();
    } //-- java.util.Iterator iterateServiceRequestType() 

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * 
     * 
     * @param fieldName
     * @param oldvalue
     * @param newvalue
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldvalue, Object newvalue) {
        if (propertyChangeSupport == null) {
            return;
        }
        // PropertyChangeSupport fires only when old and new differ or either is null; the list
        // events always pass null as old, so they are always delivered.
        propertyChangeSupport.firePropertyChange(fieldName, oldvalue, newvalue);
    }

    public void removeAllServiceRequestType(
    ) {
        _serviceRequestTypeList.clear();
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
    } //-- void removeAllServiceRequestType() 

    /**
     * 
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            // False only means no listener was ever added; when support exists it returns true
            // even if this listener was not registered.
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Method removeServiceRequestType.
     * 
     * @param vServiceRequestType
     * @return boolean
     */
    public boolean removeServiceRequestType(String vServiceRequestType
    ) {
        // Only the first equal element is removed, and the event fires even when nothing matched
        // and removed is false.
        boolean removed = _serviceRequestTypeList.remove(vServiceRequestType);
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
        return removed;
    } //-- boolean removeServiceRequestType(String) 

    /**
     * Method removeServiceRequestTypeAt.
     * 
     * @param index
     * @return String
     */
    public String removeServiceRequestTypeAt(int index
    ) {
        // There is no explicit bounds check here, unlike the getter and setter, so an out-of-range
        // index throws from the list with its own message and no event fires.
        Object obj = _serviceRequestTypeList.remove(index);
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
        return (String) obj;
    } //-- String removeServiceRequestTypeAt(int) 

    /**
     * 
     * 
     * @param index
     * @param vServiceRequestType
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setServiceRequestType(int index, String vServiceRequestType)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _serviceRequestTypeList.size())) {
            // Unlike addServiceRequestType(int, String), an index equal to the size is rejected
            // here, because set replaces an element and cannot append.
            throw new IndexOutOfBoundsException("setServiceRequestType: Index value '" + index + "' not in range [0.." + (_serviceRequestTypeList.size() - 1) + "]");
        }
        
        _serviceRequestTypeList.set(index, vServiceRequestType);
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
    } //-- void setServiceRequestType(int, String) 

    /**
     * 
     * 
     * @param vServiceRequestTypeArray
     */
    public void setServiceRequestType(String[] vServiceRequestTypeArray) {
        //-- copy array
        _serviceRequestTypeList.clear();
        
        // A null array throws NullPointerException here after the list has already been cleared,
        // so the old contents are lost and no event fires.
        for (int i = 0; i < vServiceRequestTypeArray.length; i++) {
                _serviceRequestTypeList.add(vServiceRequestTypeArray[i]);
        }
        notifyPropertyChangeListeners("serviceRequestTypeList", null, _serviceRequestTypeList);
    } //-- void setServiceRequestType(String[]) 

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return ServiceRequestTypes
     */
    public static com.sydalia.javaperf.archive.conf.ServiceRequestTypes unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        return (com.sydalia.javaperf.archive.conf.ServiceRequestTypes) Unmarshaller.unmarshal(com.sydalia.javaperf.archive.conf.ServiceRequestTypes.class, reader);
    } //-- com.sydalia.javaperf.archive.conf.ServiceRequestTypes unmarshal(java.io.Reader) 

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        Validator validator = new Validator();
        validator.validate(this);
    } //-- void validate() 

}
