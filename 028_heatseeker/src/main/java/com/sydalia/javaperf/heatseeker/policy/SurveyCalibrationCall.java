package com.sydalia.javaperf.heatseeker.policy;

/**
 * Class SurveyCalibrationCall.
 */
public class SurveyCalibrationCall implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * method name
     */
    private java.lang.String _methodName;

    /**
     * amount of calls
     */
    private long _invocationCount;

    /**
     * keeps track of state for field: _invocationCount
     */
    private boolean _has_invocationCount;

    /**
     * amount of execution time
     */
    private long _executionTime;

    /**
     * keeps track of state for field: _executionTime
     */
    private boolean _has_executionTime;

    /**
     * Created lazily by addPropertyChangeListener, so it stays null until the first listener is
     * added; every notify and remove call checks it for null first.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

      //----------------/
     //- Constructors -/
    //----------------/

    public SurveyCalibrationCall() {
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
        // The first registration creates the support object with this bean as the event source;
        // later calls reuse it.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void deleteExecutionTime(
    ) {
        // Only the presence flag is cleared, so getExecutionTime still returns the last stored
        // value afterwards; check hasExecutionTime to tell a real value from a deleted one.
        this._has_executionTime= false;
        // -- fire property change event
        this.notifyPropertyChangeListeners("executionTime", new java.lang.Long(this._executionTime), null);
    }

    public void deleteInvocationCount(
    ) {
        // Only the flag is cleared and the stored count is kept, so getInvocationCount keeps
        // returning the old number while hasInvocationCount is false.
        this._has_invocationCount= false;
        // -- fire property change event
        this.notifyPropertyChangeListeners("invocationCount", new java.lang.Long(this._invocationCount), null);
    }

    /**
     * Returns the value of field 'executionTime'.
     * 
     * @return long
     * @return the value of field 'executionTime'.
     */
    public long getExecutionTime(
    ) {
        return this._executionTime;
    }

    /**
     * Returns the value of field 'invocationCount'.
     * 
     * @return long
     * @return the value of field 'invocationCount'.
     */
    public long getInvocationCount(
    ) {
        return this._invocationCount;
    }

    /**
     * Returns the value of field 'methodName'.
     * 
     * @return String
     * @return the value of field 'methodName'.
     */
    public java.lang.String getMethodName(
    ) {
        return this._methodName;
    }

    /**
     * Method hasExecutionTime.
     * 
     * @return boolean
     */
    public boolean hasExecutionTime(
    ) {
        // False on a new object and after deleteExecutionTime, even though the getter then returns
        // 0 or a stale value.
        return this._has_executionTime;
    }

    /**
     * Method hasInvocationCount.
     * 
     * @return boolean
     */
    public boolean hasInvocationCount(
    ) {
        // Tells an explicitly set count, including 0, apart from one never set or deleted.
        return this._has_invocationCount;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        try {
            // Any ValidationException is turned into false here, so the reason for the failure is
            // lost; call validate directly to see it.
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
        // With no listener ever added, property changes are dropped silently and not queued.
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
            // False only means no listener was ever registered; true does not promise that this
            // listener was among them.
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(listener);
        return true;
    }

    /**
     * Sets the value of field 'executionTime'.
     * 
     * @param executionTime the value of field 'executionTime'.
     */
    public void setExecutionTime(
            final long executionTime) {
        // The old value is boxed before the field is overwritten so the event carries both values.
        // PropertyChangeSupport skips the event when old and new are equal, for example 5 replaced
        // by 5.
        Object oldExecutionTime = new java.lang.Long(this._executionTime);
        this._executionTime = executionTime;
        this._has_executionTime = true;
        // -- fire property change event
        this.notifyPropertyChangeListeners("executionTime",oldExecutionTime, new java.lang.Long(this._executionTime));
    }

    /**
     * Sets the value of field 'invocationCount'.
     * 
     * @param invocationCount the value of field 'invocationCount'.
     */
    public void setInvocationCount(
            final long invocationCount) {
        // Captured before the assignment. Setting the same count again fires no event, but the
        // presence flag still becomes true.
        Object oldInvocationCount = new java.lang.Long(this._invocationCount);
        this._invocationCount = invocationCount;
        this._has_invocationCount = true;
        // -- fire property change event
        this.notifyPropertyChangeListeners("invocationCount",oldInvocationCount, new java.lang.Long(this._invocationCount));
    }

    /**
     * Sets the value of field 'methodName'.
     * 
     * @param methodName the value of field 'methodName'.
     */
    public void setMethodName(
            final java.lang.String methodName) {
        Object oldMethodName = this._methodName;
        this._methodName = methodName;
        // -- fire property change event
        this.notifyPropertyChangeListeners("methodName",oldMethodName, this._methodName);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return SurveyCalibrationCall
     */
    public static com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Builds a new instance from the XML read from reader; listeners on other instances are
        // not carried over.
        return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall.class, reader);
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
