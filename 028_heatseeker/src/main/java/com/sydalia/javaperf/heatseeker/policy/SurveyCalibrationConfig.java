package com.sydalia.javaperf.heatseeker.policy;

/**
 * Class SurveyCalibrationConfig.
 */
public class SurveyCalibrationConfig implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _beginFileName;

    /**
     * Like the other fields, starts as null and stays null until set; no default value is given.
     */
    private java.lang.String _endFileName;

    private com.sydalia.javaperf.heatseeker.policy.DisableConfig _disableConfig;

    /**
     * Null until the first addPropertyChangeListener call, which makes notifications a no-op
     * before then.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

      //----------------/
     //- Constructors -/
    //----------------/

    public SurveyCalibrationConfig() {
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener.
     * 
     * @param listener
     */
    public void addPropertyChangeListener(
            java.beans.PropertyChangeListener listener) {
        // Created on first use so that objects with no listeners carry no support object.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Returns the value of field 'beginFileName'.
     * 
     * @return String
     * @return the value of field 'beginFileName'.
     */
    public java.lang.String getBeginFileName(
    ) {
        return this._beginFileName;
    }

    /**
     * Returns the value of field 'disableConfig'.
     * 
     * @return DisableConfig
     * @return the value of field 'disableConfig'.
     */
    public com.sydalia.javaperf.heatseeker.policy.DisableConfig getDisableConfig(
    ) {
        // Returns the stored reference itself, so changes made through it fire no event from this
        // object.
        return this._disableConfig;
    }

    /**
     * Returns the value of field 'endFileName'.
     * 
     * @return String
     * @return the value of field 'endFileName'.
     */
    public java.lang.String getEndFileName(
    ) {
        return this._endFileName;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        try {
            // Reports validity as a boolean and discards the ValidationException details.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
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

    /**
     * Method notifyPropertyChangeListeners.
     * 
     * @param property
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(
            java.lang.String property,
            java.lang.Object oldValue,
            java.lang.Object newValue) {
        // Without a registered listener, setter notifications are dropped.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
    }

    /**
     * Method removePropertyChangeListener.
     * 
     * @param listener
     */
    public boolean removePropertyChangeListener(
            java.beans.PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            // False means no support object exists yet, not that the listener was missing.
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(listener);
        return true;
    }

    /**
     * Sets the value of field 'beginFileName'.
     * 
     * @param beginFileName the value of field 'beginFileName'.
     */
    public void setBeginFileName(
            final java.lang.String beginFileName) {
        // The old reference is kept before assignment so listeners receive old and new values;
        // equal non-null values fire no event.
        Object oldBeginFileName = this._beginFileName;
        this._beginFileName = beginFileName;
        // -- fire property change event
        this.notifyPropertyChangeListeners("beginFileName",oldBeginFileName, this._beginFileName);
    }

    /**
     * Sets the value of field 'disableConfig'.
     * 
     * @param disableConfig the value of field 'disableConfig'.
     */
    public void setDisableConfig(
            final com.sydalia.javaperf.heatseeker.policy.DisableConfig disableConfig) {
        // Replaces the reference, and the event carries both references; the old object itself is
        // left unchanged.
        Object oldDisableConfig = this._disableConfig;
        this._disableConfig = disableConfig;
        // -- fire property change event
        this.notifyPropertyChangeListeners("disableConfig",oldDisableConfig, this._disableConfig);
    }

    /**
     * Sets the value of field 'endFileName'.
     * 
     * @param endFileName the value of field 'endFileName'.
     */
    public void setEndFileName(
            final java.lang.String endFileName) {
        // Null is an allowed value; with old and new both null, PropertyChangeSupport still sends
        // the event.
        Object oldEndFileName = this._endFileName;
        this._endFileName = endFileName;
        // -- fire property change event
        this.notifyPropertyChangeListeners("endFileName",oldEndFileName, this._endFileName);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return SurveyCalibrationConfig
     */
    public static com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationConfig unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationConfig.class, reader);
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
