package com.sydalia.javaperf.log.plugin.xml;

/**
 * Class Jvminfo.
 */
public class Jvminfo implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _name
     */
    private java.lang.String _name;

    /**
     * Field _serialNumber
     */
    private java.lang.String _serialNumber;

    /**
     * Field _timeCreated
     */
    private java.lang.String _timeCreated;

    /**
     * Field _userDefined
     */
    private java.lang.String _userDefined;

    /**
     * Field _processId
     */
    private java.lang.String _processId;

    /**
     * Field propertyChangeSupport
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public Jvminfo() {
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    public void addPropertyChangeListener(
            final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            // The change support is created lazily on the first listener, so instances with no
            // listeners carry none.
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }

        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Returns the value of field 'name'.
     * 
     * @return the value of field 'Name'.
     */
    public java.lang.String getName(
    ) {
        return this._name;
    }

    /**
     * Returns the value of field 'processId'.
     * 
     * @return the value of field 'ProcessId'.
     */
    public java.lang.String getProcessId(
    ) {
        return this._processId;
    }

    /**
     * Returns the value of field 'serialNumber'.
     * 
     * @return the value of field 'SerialNumber'.
     */
    public java.lang.String getSerialNumber(
    ) {
        return this._serialNumber;
    }

    /**
     * Returns the value of field 'timeCreated'.
     * 
     * @return the value of field 'TimeCreated'.
     */
    public java.lang.String getTimeCreated(
    ) {
        return this._timeCreated;
    }

    /**
     * Returns the value of field 'userDefined'.
     * 
     * @return the value of field 'UserDefined'.
     */
    public java.lang.String getUserDefined(
    ) {
        return this._userDefined;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only a ValidationException counts as invalid; other exceptions still reach the
            // caller.
            return false;
        }
        return true;
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(
            final java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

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
    public void marshal(
            final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(
            final java.lang.String fieldName,
            final java.lang.Object oldValue,
            final java.lang.Object newValue) {
        // No change support exists until a listener has been added, so notification is skipped.
        if (propertyChangeSupport == null) {
            // If we get here, then we don't have listeners, so we can exit.
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * 
     * 
     * @param pcl
     * @return true if the PropertyChangeListener was removed from the list
     */
    public boolean removePropertyChangeListener(
            final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            // With no change support created, no listener can have been registered.
            return false; // Actually, it wasn't in the list in the first place.
        }
        // Returns true whenever change support exists, whether or not this listener was
        // registered.
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Sets the value of field 'name'.
     * 
     * @param name the value of field 'name'.
     */
    public void setName(
            final java.lang.String name) {
        // The old value is read before assignment so listeners receive both values; the change
        // support fires no event when old and new are equal and non-null.
        java.lang.Object oldName = this._name;
        this._name = name;
        notifyPropertyChangeListeners("name", oldName, this._name);
    }

    /**
     * Sets the value of field 'processId'.
     * 
     * @param processId the value of field 'processId'.
     */
    public void setProcessId(
            final java.lang.String processId) {
        // The old value is kept so the event carries both values; equal non-null values fire
        // nothing.
        java.lang.Object oldProcessId = this._processId;
        this._processId = processId;
        notifyPropertyChangeListeners("processId", oldProcessId, this._processId);
    }

    /**
     * Sets the value of field 'serialNumber'.
     * 
     * @param serialNumber the value of field 'serialNumber'.
     */
    public void setSerialNumber(
            final java.lang.String serialNumber) {
        // The old value is kept so the event carries both values; equal non-null values fire
        // nothing.
        java.lang.Object oldSerialNumber = this._serialNumber;
        this._serialNumber = serialNumber;
        notifyPropertyChangeListeners("serialNumber", oldSerialNumber, this._serialNumber);
    }

    /**
     * Sets the value of field 'timeCreated'.
     * 
     * @param timeCreated the value of field 'timeCreated'.
     */
    public void setTimeCreated(
            final java.lang.String timeCreated) {
        // The old value is kept so the event carries both values; equal non-null values fire
        // nothing.
        java.lang.Object oldTimeCreated = this._timeCreated;
        this._timeCreated = timeCreated;
        notifyPropertyChangeListeners("timeCreated", oldTimeCreated, this._timeCreated);
    }

    /**
     * Sets the value of field 'userDefined'.
     * 
     * @param userDefined the value of field 'userDefined'.
     */
    public void setUserDefined(
            final java.lang.String userDefined) {
        // The old value is kept so the event carries both values; equal non-null values fire
        // nothing.
        java.lang.Object oldUserDefined = this._userDefined;
        this._userDefined = userDefined;
        notifyPropertyChangeListeners("userDefined", oldUserDefined, this._userDefined);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled
     * com.sydalia.javaperf.log.plugin.xml.Jvminfo
     */
    public static com.sydalia.javaperf.log.plugin.xml.Jvminfo unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.sydalia.javaperf.log.plugin.xml.Jvminfo) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.log.plugin.xml.Jvminfo.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate(
    )
    throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
