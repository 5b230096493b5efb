package com.sydalia.javaperf.heatseeker.policy;

/**
 * Class SurveyCalibrationMethod.
 */
public class SurveyCalibrationMethod implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * method name
     */
    private java.lang.String _methodName;

    /**
     * aggregated count of all calls of a method
     */
    private long _invocationCount;

    /**
     * keeps track of state for field: _invocationCount
     */
    private boolean _has_invocationCount;

    /**
     * aggregated execution time of all calls of a method
     */
    private long _executionTime;

    /**
     * keeps track of state for field: _executionTime
     */
    private boolean _has_executionTime;


      //----------------/
     //- Vectors -/
    //----------------/

    /**
     * information on each call of a method
     */
    private java.util.List _surveyCalibrationCallList;

    /**
     * Lazily created on the first added listener; null means every change event is skipped.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

      //----------------/
     //- Constructors -/
    //----------------/

    public SurveyCalibrationMethod() {
        super();
        // The list is created at construction and only cleared or changed later, never replaced,
        // so the collection methods need no null check.
        this._surveyCalibrationCallList = new java.util.ArrayList();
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
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * 
     * 
     * @param vSurveyCalibrationCall
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addSurveyCalibrationCall(
            final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall vSurveyCalibrationCall)
    throws java.lang.IndexOutOfBoundsException {
        // Null entries are not rejected and duplicates are kept.
        this._surveyCalibrationCallList.add(vSurveyCalibrationCall);
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
    }

    /**
     * 
     * 
     * @param index
     * @param vSurveyCalibrationCall
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addSurveyCalibrationCall(
            final int index,
            final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall vSurveyCalibrationCall)
    throws java.lang.IndexOutOfBoundsException {
        // Here the bounds check is left to List.add, which accepts index == size to append; for
        // example, with 3 entries, index 3 is valid and index 4 throws.
        this._surveyCalibrationCallList.add(index, vSurveyCalibrationCall);
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
    }

    public void deleteExecutionTime(
    ) {
        // Only the flag is cleared; the aggregated time stays in the field.
        this._has_executionTime= false;
        // -- fire property change event
        this.notifyPropertyChangeListeners("executionTime", new java.lang.Long(this._executionTime), null);
    }

    public void deleteInvocationCount(
    ) {
        // The aggregated count is kept; only hasInvocationCount changes to false.
        this._has_invocationCount= false;
        // -- fire property change event
        this.notifyPropertyChangeListeners("invocationCount", new java.lang.Long(this._invocationCount), null);
    }

    /**
     * Method enumerateSurveyCalibrationCall.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateSurveyCalibrationCall(
    ) {
        // The enumeration reads the live list; changing the list while enumerating can fail or
        // give mixed results.
        return java.util.Collections.enumeration(this._surveyCalibrationCallList);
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
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return SurveyCalibrationCall
     */
    public com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall getSurveyCalibrationCall(
            final int index)
    throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= this._surveyCalibrationCallList.size()) {
            // With an empty list the message shows the range [0..-1].
            throw new IndexOutOfBoundsException("getSurveyCalibrationCall: Index value '" + index + "' not in range [0.." + (this._surveyCalibrationCallList.size() - 1) + "]");
        }

        return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall) _surveyCalibrationCallList.get(index);
    }

    /**
     * Method getSurveyCalibrationCall.Returns the contents of the
     * collection in an Array.
     * 
     * @return SurveyCalibrationCall[]
     */
    public com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall[] getSurveyCalibrationCall(
    ) {
        // A zero-length array makes toArray allocate a correctly typed array of the list's size;
        // an empty list gives an empty array, never null.
        com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall[] array = new com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall[0];
        return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall[]) this._surveyCalibrationCallList.toArray(array);
    }

    /**
     * Method getSurveyCalibrationCallCount.
     * 
     * @return int
     */
    public int getSurveyCalibrationCallCount(
    ) {
        // The number of per-call entries, which can differ from the aggregated invocationCount
        // field since nothing ties the two together.
        return this._surveyCalibrationCallList.size();
    }

    /**
     * Method hasExecutionTime.
     * 
     * @return boolean
     */
    public boolean hasExecutionTime(
    ) {
        return this._has_executionTime;
    }

    /**
     * Method hasInvocationCount.
     * 
     * @return boolean
     */
    public boolean hasInvocationCount(
    ) {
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
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateSurveyCalibrationCall.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateSurveyCalibrationCall(
    ) {
        // The iterator is backed by the live list, so its remove changes this object without
        // firing an event.
        return this._surveyCalibrationCallList.iterator();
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
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
    }

    /**
     * Clears the list and fires one event, with a null old value.
     */
    public void removeAllSurveyCalibrationCall(
    ) {
        this._surveyCalibrationCallList.clear();
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
    }

    /**
     * Method removePropertyChangeListener.
     * 
     * @param listener
     */
    public boolean removePropertyChangeListener(
            java.beans.PropertyChangeListener listener) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(listener);
        return true;
    }

    /**
     * 
     * 
     * @param vSurveyCalibrationCall
     * @return boolean
     */
    public boolean removeSurveyCalibrationCall(
            final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall vSurveyCalibrationCall) {
        // Removes the first element equal to the argument. An event fires even when nothing was
        // removed.
        boolean removed = _surveyCalibrationCallList.remove(vSurveyCalibrationCall);
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
        return removed;
    }

    /**
     * 
     * 
     * @param index
     * @return SurveyCalibrationCall
     */
    public com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall removeSurveyCalibrationCallAt(
            final int index) {
        // No explicit bounds check here; List.remove throws IndexOutOfBoundsException itself,
        // before any event fires.
        java.lang.Object obj = this._surveyCalibrationCallList.remove(index);
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
        return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall) obj;
    }

    /**
     * Sets the value of field 'executionTime'.
     * 
     * @param executionTime the value of field 'executionTime'.
     */
    public void setExecutionTime(
            final long executionTime) {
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
     * 
     * 
     * @param index
     * @param vSurveyCalibrationCall
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setSurveyCalibrationCall(
            final int index,
            final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall vSurveyCalibrationCall)
    throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= this._surveyCalibrationCallList.size()) {
            // Unlike add at an index, set requires an existing slot, so index == size is rejected.
            throw new IndexOutOfBoundsException("setSurveyCalibrationCall: Index value '" + index + "' not in range [0.." + (this._surveyCalibrationCallList.size() - 1) + "]");
        }

        this._surveyCalibrationCallList.set(index, vSurveyCalibrationCall);
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
    }

    /**
     * 
     * 
     * @param vSurveyCalibrationCallArray
     */
    public void setSurveyCalibrationCall(
            final com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall[] vSurveyCalibrationCallArray) {
        //-- copy array
        _surveyCalibrationCallList.clear();

        // The list is cleared before the loop, so a null array throws NullPointerException after
        // the old entries are already gone. The array elements are added one by one and the array
        // is not kept.
        for (int i = 0; i < vSurveyCalibrationCallArray.length; i++) {
                this._surveyCalibrationCallList.add(vSurveyCalibrationCallArray[i]);
        }
        // -- fire property change event
        this.notifyPropertyChangeListeners("surveyCalibrationCallList", null, this._surveyCalibrationCallList);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return SurveyCalibrationMethod
     */
    public static com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod.class, reader);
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
