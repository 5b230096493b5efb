package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class LearnMode.
 */
public class LearnMode implements
        java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private boolean _isEnabled;

    /**
     * keeps track of state for field: _isEnabled
     */
    private boolean _has_isEnabled;

    /**
     * Primitive fields cannot be null, so each value has a paired _has_ flag recording whether it
     * was ever set. The value alone cannot tell an explicit 0 apart from an absent one.
     */
    private long _samplingIntervalMS;

    /**
     * keeps track of state for field: _samplingIntervalMS
     */
    private boolean _has_samplingIntervalMS;

    private long _samplingDurationSec;

    /**
     * keeps track of state for field: _samplingDurationSec
     */
    private boolean _has_samplingDurationSec;

    private long _restDurationSec;

    /**
     * keeps track of state for field: _restDurationSec
     */
    private boolean _has_restDurationSec;

    private long _startUpDelaySec;

    /**
     * keeps track of state for field: _startUpDelaySec
     */
    private boolean _has_startUpDelaySec;

    private long _methodMinSamplesCount;

    /**
     * keeps track of state for field: _methodMinSamplesCount
     */
    private boolean _has_methodMinSamplesCount;

    private double _methodMinPercent;

    /**
     * keeps track of state for field: _methodMinPercent
     */
    private boolean _has_methodMinPercent;

    private long _topNMethods;

    /**
     * keeps track of state for field: _topNMethods
     */
    private boolean _has_topNMethods;

    private long _oipFilterMinInvocationsCount;

    /**
     * keeps track of state for field: _oipFilterMinInvocationsCount
     */
    private boolean _has_oipFilterMinInvocationsCount;

    private long _oipFilterMaxAvgServiceTime;

    /**
     * keeps track of state for field: _oipFilterMaxAvgServiceTime
     */
    private boolean _has_oipFilterMaxAvgServiceTime;

    /**
     * Field propertyChangeSupport
     */
    private PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public LearnMode() {
        // Every _has_ flag starts false, so a new instance reports no fields as set even though
        // each primitive reads as 0 or false.
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener.
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        // The support object is only created when the first listener is added. Until then
        // notifyPropertyChangeListeners does nothing, which keeps listener-free instances cheap.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method deleteIsEnabled
     */
    public void deleteIsEnabled()
    {
        // A delete clears only the flag and leaves the stored value in place. The getter still
        // returns the old value afterwards, so callers must check hasIsEnabled first.
        this._has_isEnabled= false;
        // The new value is reported as null to mark the field as absent. Because old and new
        // differ, PropertyChangeSupport always fires this event.
        notifyPropertyChangeListeners("isEnabled",
            this._isEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Method deleteMethodMinPercent
     */
    public void deleteMethodMinPercent()
    {
        // The field keeps its previous value after deletion; only hasMethodMinPercent changes to
        // false.
        this._has_methodMinPercent= false;
        notifyPropertyChangeListeners("methodMinPercent",
            new Double(this._methodMinPercent), null);
    }

    /**
     * Method deleteMethodMinSamplesCount
     */
    public void deleteMethodMinSamplesCount()
    {
        this._has_methodMinSamplesCount= false;
        notifyPropertyChangeListeners("methodMinSamplesCount",
            new Long(this._methodMinSamplesCount), null);
    }

    /**
     * Method deleteOipFilterMaxAvgServiceTime
     */
    public void deleteOipFilterMaxAvgServiceTime()
    {
        this._has_oipFilterMaxAvgServiceTime= false;
        notifyPropertyChangeListeners("oipFilterMaxAvgServiceTime",
            new Long(this._oipFilterMaxAvgServiceTime), null);
    }

    /**
     * Method deleteOipFilterMinInvocationsCount
     */
    public void deleteOipFilterMinInvocationsCount()
    {
        this._has_oipFilterMinInvocationsCount= false;
        notifyPropertyChangeListeners("oipFilterMinInvocationsCount",
            new Long(this._oipFilterMinInvocationsCount), null);
    }

    /**
     * Method deleteRestDurationSec
     */
    public void deleteRestDurationSec()
    {
        this._has_restDurationSec= false;
        notifyPropertyChangeListeners("restDurationSec",
            new Long(this._restDurationSec), null);
    }

    /**
     * Method deleteSamplingDurationSec
     */
    public void deleteSamplingDurationSec()
    {
        this._has_samplingDurationSec= false;
        notifyPropertyChangeListeners("samplingDurationSec",
            new Long(this._samplingDurationSec), null);
    }

    /**
     * Method deleteSamplingIntervalMS
     */
    public void deleteSamplingIntervalMS()
    {
        this._has_samplingIntervalMS= false;
        notifyPropertyChangeListeners("samplingIntervalMS",
            new Long(this._samplingIntervalMS), null);
    }

    /**
     * Method deleteStartUpDelaySec
     */
    public void deleteStartUpDelaySec()
    {
        this._has_startUpDelaySec= false;
        notifyPropertyChangeListeners("startUpDelaySec",
            new Long(this._startUpDelaySec), null);
    }

    /**
     * Method deleteTopNMethods
     */
    public void deleteTopNMethods()
    {
        this._has_topNMethods= false;
        notifyPropertyChangeListeners("topNMethods",
            new Long(this._topNMethods), null);
    }

    /**
     * Returns the value of field 'isEnabled'.
     * 
     * @return boolean
     * @return the value of field 'isEnabled'.
     */
    public boolean getIsEnabled()
    {
        // This returns the stored value whether or not the field is set, so false can mean unset.
        return this._isEnabled;
    }

    /**
     * Returns the value of field 'methodMinPercent'.
     * 
     * @return double
     * @return the value of field 'methodMinPercent'.
     */
    public double getMethodMinPercent()
    {
        return this._methodMinPercent;
    }

    /**
     * Returns the value of field 'methodMinSamplesCount'.
     * 
     * @return long
     * @return the value of field 'methodMinSamplesCount'.
     */
    public long getMethodMinSamplesCount()
    {
        return this._methodMinSamplesCount;
    }

    /**
     * Returns the value of field 'oipFilterMaxAvgServiceTime'.
     * 
     * @return long
     * @return the value of field 'oipFilterMaxAvgServiceTime'.
     */
    public long getOipFilterMaxAvgServiceTime()
    {
        return this._oipFilterMaxAvgServiceTime;
    }

    /**
     * Returns the value of field 'oipFilterMinInvocationsCount'.
     * 
     * @return long
     * @return the value of field 'oipFilterMinInvocationsCount'.
     */
    public long getOipFilterMinInvocationsCount()
    {
        return this._oipFilterMinInvocationsCount;
    }

    /**
     * Returns the value of field 'restDurationSec'.
     * 
     * @return long
     * @return the value of field 'restDurationSec'.
     */
    public long getRestDurationSec()
    {
        return this._restDurationSec;
    }

    /**
     * Returns the value of field 'samplingDurationSec'.
     * 
     * @return long
     * @return the value of field 'samplingDurationSec'.
     */
    public long getSamplingDurationSec()
    {
        return this._samplingDurationSec;
    }

    /**
     * Returns the value of field 'samplingIntervalMS'.
     * 
     * @return long
     * @return the value of field 'samplingIntervalMS'.
     */
    public long getSamplingIntervalMS()
    {
        return this._samplingIntervalMS;
    }

    /**
     * Returns the value of field 'startUpDelaySec'.
     * 
     * @return long
     * @return the value of field 'startUpDelaySec'.
     */
    public long getStartUpDelaySec()
    {
        return this._startUpDelaySec;
    }

    /**
     * Returns the value of field 'topNMethods'.
     * 
     * @return long
     * @return the value of field 'topNMethods'.
     */
    public long getTopNMethods()
    {
        return this._topNMethods;
    }

    /**
     * Method hasIsEnabled
     */
    public boolean hasIsEnabled()
    {
        return this._has_isEnabled;
    }

    /**
     * Method hasMethodMinPercent
     */
    public boolean hasMethodMinPercent()
    {
        return this._has_methodMinPercent;
    }

    /**
     * Method hasMethodMinSamplesCount
     */
    public boolean hasMethodMinSamplesCount()
    {
        return this._has_methodMinSamplesCount;
    }

    /**
     * Method hasOipFilterMaxAvgServiceTime
     */
    public boolean hasOipFilterMaxAvgServiceTime()
    {
        return this._has_oipFilterMaxAvgServiceTime;
    }

    /**
     * Method hasOipFilterMinInvocationsCount
     */
    public boolean hasOipFilterMinInvocationsCount()
    {
        return this._has_oipFilterMinInvocationsCount;
    }

    /**
     * Method hasRestDurationSec
     */
    public boolean hasRestDurationSec()
    {
        return this._has_restDurationSec;
    }

    /**
     * Method hasSamplingDurationSec
     */
    public boolean hasSamplingDurationSec()
    {
        return this._has_samplingDurationSec;
    }

    /**
     * Method hasSamplingIntervalMS
     */
    public boolean hasSamplingIntervalMS()
    {
        return this._has_samplingIntervalMS;
    }

    /**
     * Method hasStartUpDelaySec
     */
    public boolean hasStartUpDelaySec()
    {
        return this._has_startUpDelaySec;
    }

    /**
     * Method hasTopNMethods
     */
    public boolean hasTopNMethods()
    {
        return this._has_topNMethods;
    }

    /**
     * Returns the value of field 'isEnabled'.
     * 
     * @return boolean
     * @return the value of field 'isEnabled'.
     */
    public boolean isIsEnabled()
    {
        // This is a boolean-style accessor that returns the same field as getIsEnabled.
        return this._isEnabled;
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Validation failures are turned into a false result. Any other runtime exception from
        // validate still propagates.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal
     * 
     * @param out
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue)
    {
        // With no listener ever added there is nothing to notify, so the event is skipped.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Method removePropertyChangeListener
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl)
    {
        // Returns false only when no listener was ever added. A true result does not mean pcl was
        // actually registered.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Sets the value of field 'isEnabled'.
     * 
     * @param isEnabled the value of field 'isEnabled'.
     */
    public void setIsEnabled(boolean isEnabled)
    {
        // The old value is captured before overwriting, so listeners receive the real before and
        // after pair. PropertyChangeSupport suppresses the event when the two are equal.
        Object oldIsEnabled = this._isEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._isEnabled = isEnabled;
        // Setting any value, including 0 or false, marks the field as present.
        this._has_isEnabled = true;
        notifyPropertyChangeListeners("isEnabled", oldIsEnabled, this._isEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'methodMinPercent'.
     * 
     * @param methodMinPercent the value of field 'methodMinPercent'
     */
    public void setMethodMinPercent(double methodMinPercent)
    {
        // Both old and new are boxed as Double. If they are equal, no event is delivered to
        // listeners.
        Object oldMethodMinPercent = new Double(this._methodMinPercent);
        this._methodMinPercent = methodMinPercent;
        this._has_methodMinPercent = true;
        notifyPropertyChangeListeners("methodMinPercent", oldMethodMinPercent, new Double(this._methodMinPercent));
    }

    /**
     * Sets the value of field 'methodMinSamplesCount'.
     * 
     * @param methodMinSamplesCount the value of field
     * 'methodMinSamplesCount'.
     */
    public void setMethodMinSamplesCount(long methodMinSamplesCount)
    {
        Object oldMethodMinSamplesCount = new Long(this._methodMinSamplesCount);
        this._methodMinSamplesCount = methodMinSamplesCount;
        // The flag is set after the value is assigned but before listeners run, so a listener
        // reading hasMethodMinSamplesCount sees true.
        this._has_methodMinSamplesCount = true;
        notifyPropertyChangeListeners("methodMinSamplesCount", oldMethodMinSamplesCount, new Long(this._methodMinSamplesCount));
    }

    /**
     * Sets the value of field 'oipFilterMaxAvgServiceTime'.
     * 
     * @param oipFilterMaxAvgServiceTime the value of field
     * 'oipFilterMaxAvgServiceTime'.
     */
    public void setOipFilterMaxAvgServiceTime(long oipFilterMaxAvgServiceTime)
    {
        Object oldOipFilterMaxAvgServiceTime = new Long(this._oipFilterMaxAvgServiceTime);
        this._oipFilterMaxAvgServiceTime = oipFilterMaxAvgServiceTime;
        this._has_oipFilterMaxAvgServiceTime = true;
        notifyPropertyChangeListeners("oipFilterMaxAvgServiceTime", oldOipFilterMaxAvgServiceTime, new Long(this._oipFilterMaxAvgServiceTime));
    }

    /**
     * Sets the value of field 'oipFilterMinInvocationsCount'.
     * 
     * @param oipFilterMinInvocationsCount the value of field
     * 'oipFilterMinInvocationsCount'.
     */
    public void setOipFilterMinInvocationsCount(long oipFilterMinInvocationsCount)
    {
        Object oldOipFilterMinInvocationsCount = new Long(this._oipFilterMinInvocationsCount);
        this._oipFilterMinInvocationsCount = oipFilterMinInvocationsCount;
        this._has_oipFilterMinInvocationsCount = true;
        notifyPropertyChangeListeners("oipFilterMinInvocationsCount", oldOipFilterMinInvocationsCount, new Long(this._oipFilterMinInvocationsCount));
    }

    /**
     * Sets the value of field 'restDurationSec'.
     * 
     * @param restDurationSec the value of field 'restDurationSec'.
     */
    public void setRestDurationSec(long restDurationSec)
    {
        Object oldRestDurationSec = new Long(this._restDurationSec);
        this._restDurationSec = restDurationSec;
        this._has_restDurationSec = true;
        notifyPropertyChangeListeners("restDurationSec", oldRestDurationSec, new Long(this._restDurationSec));
    }

    /**
     * Sets the value of field 'samplingDurationSec'.
     * 
     * @param samplingDurationSec the value of field
     * 'samplingDurationSec'.
     */
    public void setSamplingDurationSec(long samplingDurationSec)
    {
        Object oldSamplingDurationSec = new Long(this._samplingDurationSec);
        this._samplingDurationSec = samplingDurationSec;
        this._has_samplingDurationSec = true;
        notifyPropertyChangeListeners("samplingDurationSec", oldSamplingDurationSec, new Long(this._samplingDurationSec));
    }

    /**
     * Sets the value of field 'samplingIntervalMS'.
     * 
     * @param samplingIntervalMS the value of field
     * 'samplingIntervalMS'.
     */
    public void setSamplingIntervalMS(long samplingIntervalMS)
    {
        Object oldSamplingIntervalMS = new Long(this._samplingIntervalMS);
        this._samplingIntervalMS = samplingIntervalMS;
        this._has_samplingIntervalMS = true;
        notifyPropertyChangeListeners("samplingIntervalMS", oldSamplingIntervalMS, new Long(this._samplingIntervalMS));
    }

    /**
     * Sets the value of field 'startUpDelaySec'.
     * 
     * @param startUpDelaySec the value of field 'startUpDelaySec'.
     */
    public void setStartUpDelaySec(long startUpDelaySec)
    {
        Object oldStartUpDelaySec = new Long(this._startUpDelaySec);
        this._startUpDelaySec = startUpDelaySec;
        this._has_startUpDelaySec = true;
        notifyPropertyChangeListeners("startUpDelaySec", oldStartUpDelaySec, new Long(this._startUpDelaySec));
    }

    /**
     * Sets the value of field 'topNMethods'.
     * 
     * @param topNMethods the value of field 'topNMethods'.
     */
    public void setTopNMethods(long topNMethods)
    {
        Object oldTopNMethods = new Long(this._topNMethods);
        this._topNMethods = topNMethods;
        this._has_topNMethods = true;
        notifyPropertyChangeListeners("topNMethods", oldTopNMethods, new Long(this._topNMethods));
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.xml.objects.LearnMode unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast assumes the reader's root element maps to LearnMode. Mismatched XML fails
        // either in Castor or as a ClassCastException here.
        return (com.sydalia.javaperf.xml.objects.LearnMode) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.LearnMode.class, reader);
    }

    /**
     * Method validate
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator is created on each call; no validator state is kept between calls.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
