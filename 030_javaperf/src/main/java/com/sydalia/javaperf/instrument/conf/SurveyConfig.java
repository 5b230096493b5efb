package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * Castor-bound configuration bean for surveys; every setter notifies any registered
 * PropertyChangeListener, and each primitive boolean carries a companion _has_ flag so an unset
 * value can be told apart from an explicit false.
 */
public class SurveyConfig
        implements Serializable
{

    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/

    private String _clientType = "CONFIGURATION";

    /**
     * Defaults to false until set; hasSurveyEnabled() reports whether that false was actually
     * supplied.
     */
    private boolean _surveyEnabled;

    /**
     * keeps track of state for field: _surveyEnabled
     */
    private boolean _has_surveyEnabled;

    /**
     * Null until set; nested configuration objects have no _has_ flag, so null itself means
     * absent.
     */
    private ConditionalConfig _conditionalConfig;

    private SynchronizedConfig _synchronizedConfig;

    /**
     * Same value/_has_ pairing as _surveyEnabled: the value alone cannot show whether it was ever
     * assigned.
     */
    private boolean _surveyCountersEnabled;

    /**
     * keeps track of state for field: _surveyCountersEnabled
     */
    private boolean _has_surveyCountersEnabled;

    /**
     * Paired with _has_surveyCountersPerCallEnabled; reads false both when unset and when set to
     * false.
     */
    private boolean _surveyCountersPerCallEnabled;

    /**
     * keeps track of state for field: _surveyCountersPerCallEnabled
     */
    private boolean _has_surveyCountersPerCallEnabled;

    /**
     * Paired with _has_surveyTimersEnabled; reads false both when unset and when set to false.
     */
    private boolean _surveyTimersEnabled;

    /**
     * keeps track of state for field: _surveyTimersEnabled
     */
    private boolean _has_surveyTimersEnabled;

    /**
     * Paired with _has_surveyTimersPerCallEnabled; reads false both when unset and when set to
     * false.
     */
    private boolean _surveyTimersPerCallEnabled;

    /**
     * keeps track of state for field: _surveyTimersPerCallEnabled
     */
    private boolean _has_surveyTimersPerCallEnabled;

    /**
     * Paired with _has_surveyComplexityFilterEnabled; reads false both when unset and when set to
     * false.
     */
    private boolean _surveyComplexityFilterEnabled;

    /**
     * keeps track of state for field: _surveyComplexityFilterEnabled
     */
    private boolean _has_surveyComplexityFilterEnabled;

    /**
     * The survey filter references below are all null until set and are replaced whole by their
     * setters.
     */
    private GlobalSurveyFilter _globalSurveyFilter;

    private ContainerSurveyFilter _containerSurveyFilter;

    private ApplicationSurveyFilter _applicationSurveyFilter;

    private CorrelatedSurveyFilter _correlatedSurveyFilter;

    private CorrelatingSurveyFilter _correlatingSurveyFilter;

    private BootstrapSurveyFilter _bootstrapSurveyFilter;

    /**
     * Created lazily by the first addPropertyChangeListener; while null, change notifications are
     * dropped and removal reports false.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


    public SurveyConfig()
    {
        // The field initializer already holds "CONFIGURATION"; this call repeats it through the
        // setter, and since no listener can exist yet it fires nothing.
        super();
        setClientType("CONFIGURATION");
    }

    public void addPropertyChangeListener( PropertyChangeListener pcl )
    {
        // Lazy creation keeps instances without listeners free of the support object, including
        // ones built by unmarshalling.
        if (propertyChangeSupport == null)
        {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Marks the value as unset without touching the stored boolean, so the getter still returns
     * the last value while the has-method returns false.
     */
    public void deleteSurveyComplexityFilterEnabled()
    {
        this._has_surveyComplexityFilterEnabled = false;
        // Listeners receive null as the new value to signal removal rather than a change to false.
        notifyPropertyChangeListeners("surveyComplexityFilterEnabled",
                _surveyComplexityFilterEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Clears only the presence flag; the last stored value stays readable through the getter.
     */
    public void deleteSurveyCountersEnabled()
    {
        this._has_surveyCountersEnabled = false;
        notifyPropertyChangeListeners("surveyCountersEnabled", _surveyCountersEnabled ? Boolean.TRUE : Boolean.FALSE,
                null);
    }

    /**
     * Clears only the presence flag; the last stored value stays readable through the getter.
     */
    public void deleteSurveyCountersPerCallEnabled()
    {
        this._has_surveyCountersPerCallEnabled = false;
        notifyPropertyChangeListeners("surveyCountersPerCallEnabled",
                _surveyCountersPerCallEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Clears only the presence flag; the last stored value stays readable through the getter.
     */
    public void deleteSurveyEnabled()
    {
        this._has_surveyEnabled = false;
        notifyPropertyChangeListeners("surveyEnabled", _surveyEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Clears only the presence flag; the last stored value stays readable through the getter.
     */
    public void deleteSurveyTimersEnabled()
    {
        this._has_surveyTimersEnabled = false;
        notifyPropertyChangeListeners("surveyTimersEnabled", _surveyTimersEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Clears only the presence flag; the last stored value stays readable through the getter.
     */
    public void deleteSurveyTimersPerCallEnabled()
    {
        this._has_surveyTimersPerCallEnabled = false;
        notifyPropertyChangeListeners("surveyTimersPerCallEnabled",
                _surveyTimersPerCallEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Returns the value of field 'applicationSurveyFilter'.
     * 
     * @return the value of field 'ApplicationSurveyFilter'.
     */
    public ApplicationSurveyFilter getApplicationSurveyFilter()
    {
        return _applicationSurveyFilter;
    }

    /**
     * Returns the value of field 'bootstrapSurveyFilter'.
     * 
     * @return the value of field 'BootstrapSurveyFilter'.
     */
    public BootstrapSurveyFilter getBootstrapSurveyFilter()
    {
        return _bootstrapSurveyFilter;
    }

    /**
     * Returns the value of field 'clientType'.
     * 
     * @return the value of field 'ClientType'.
     */
    public String getClientType()
    {
        return _clientType;
    }

    /**
     * Returns the value of field 'conditionalConfig'.
     * 
     * @return the value of field 'ConditionalConfig'.
     */
    public ConditionalConfig getConditionalConfig()
    {
        return _conditionalConfig;
    }

    /**
     * Returns the value of field 'containerSurveyFilter'.
     * 
     * @return the value of field 'ContainerSurveyFilter'.
     */
    public ContainerSurveyFilter getContainerSurveyFilter()
    {
        return _containerSurveyFilter;
    }

    /**
     * Returns the value of field 'correlatedSurveyFilter'.
     * 
     * @return the value of field 'CorrelatedSurveyFilter'.
     */
    public CorrelatedSurveyFilter getCorrelatedSurveyFilter()
    {
        return _correlatedSurveyFilter;
    }

    /**
     * Returns the value of field 'correlatingSurveyFilter'.
     * 
     * @return the value of field 'CorrelatingSurveyFilter'.
     */
    public CorrelatingSurveyFilter getCorrelatingSurveyFilter()
    {
        return _correlatingSurveyFilter;
    }

    /**
     * Returns the value of field 'globalSurveyFilter'.
     * 
     * @return the value of field 'GlobalSurveyFilter'.
     */
    public GlobalSurveyFilter getGlobalSurveyFilter()
    {
        return _globalSurveyFilter;
    }

    /**
     * Returns the value of field 'surveyComplexityFilterEnabled'.
     * 
     * @return the value of field 'SurveyComplexityFilterEnabled'.
     */
    public boolean getSurveyComplexityFilterEnabled()
    {
        return _surveyComplexityFilterEnabled;
    }

    /**
     * Returns the value of field 'surveyCountersEnabled'.
     * 
     * @return the value of field 'SurveyCountersEnabled'.
     */
    public boolean getSurveyCountersEnabled()
    {
        return _surveyCountersEnabled;
    }

    /**
     * Returns the value of field 'surveyCountersPerCallEnabled'.
     * 
     * @return the value of field 'SurveyCountersPerCallEnabled'.
     */
    public boolean getSurveyCountersPerCallEnabled()
    {
        return _surveyCountersPerCallEnabled;
    }

    /**
     * Returns the value of field 'surveyEnabled'.
     * 
     * @return the value of field 'SurveyEnabled'.
     */
    public boolean getSurveyEnabled()
    {
        return _surveyEnabled;
    }

    /**
     * Returns the value of field 'surveyTimersEnabled'.
     * 
     * @return the value of field 'SurveyTimersEnabled'.
     */
    public boolean getSurveyTimersEnabled()
    {
        return _surveyTimersEnabled;
    }

    /**
     * Returns the value of field 'surveyTimersPerCallEnabled'.
     * 
     * @return the value of field 'SurveyTimersPerCallEnabled'.
     */
    public boolean getSurveyTimersPerCallEnabled()
    {
        return _surveyTimersPerCallEnabled;
    }

    /**
     * Returns the value of field 'synchronizedConfig'.
     * 
     * @return the value of field 'SynchronizedConfig'.
     */
    public SynchronizedConfig getSynchronizedConfig()
    {
        return _synchronizedConfig;
    }

    /**
     * @return true if SurveyComplexityFilterEnabled has been set
     */
    public boolean hasSurveyComplexityFilterEnabled()
    {
        return this._has_surveyComplexityFilterEnabled;
    }

    /**
     * @return true if SurveyCountersEnabled has been set
     */
    public boolean hasSurveyCountersEnabled()
    {
        return this._has_surveyCountersEnabled;
    }

    /**
     * @return true if SurveyCountersPerCallEnabled has been set
     */
    public boolean hasSurveyCountersPerCallEnabled()
    {
        return this._has_surveyCountersPerCallEnabled;
    }

    /**
     * @return true if SurveyEnabled has been set
     */
    public boolean hasSurveyEnabled()
    {
        return this._has_surveyEnabled;
    }

    /**
     * @return true if SurveyTimersEnabled has been set
     */
    public boolean hasSurveyTimersEnabled()
    {
        return this._has_surveyTimersEnabled;
    }

    /**
     * @return true if SurveyTimersPerCallEnabled has been set
     */
    public boolean hasSurveyTimersPerCallEnabled()
    {
        return this._has_surveyTimersPerCallEnabled;
    }

    /**
     * Returns the value of field 'surveyComplexityFilterEnabled'.
     * 
     * @return the value of field 'SurveyComplexityFilterEnabled'.
     */
    public boolean isSurveyComplexityFilterEnabled()
    {
        return _surveyComplexityFilterEnabled;
    }

    /**
     * Returns the value of field 'surveyCountersEnabled'.
     * 
     * @return the value of field 'SurveyCountersEnabled'.
     */
    public boolean isSurveyCountersEnabled()
    {
        return _surveyCountersEnabled;
    }

    /**
     * Returns the value of field 'surveyCountersPerCallEnabled'.
     * 
     * @return the value of field 'SurveyCountersPerCallEnabled'.
     */
    public boolean isSurveyCountersPerCallEnabled()
    {
        return _surveyCountersPerCallEnabled;
    }

    /**
     * Returns the value of field 'surveyEnabled'.
     * 
     * @return the value of field 'SurveyEnabled'.
     */
    public boolean isSurveyEnabled()
    {
        return _surveyEnabled;
    }

    /**
     * Returns the value of field 'surveyTimersEnabled'.
     * 
     * @return the value of field 'SurveyTimersEnabled'.
     */
    public boolean isSurveyTimersEnabled()
    {
        return _surveyTimersEnabled;
    }

    /**
     * Returns the value of field 'surveyTimersPerCallEnabled'.
     * 
     * @return the value of field 'SurveyTimersPerCallEnabled'.
     */
    public boolean isSurveyTimersPerCallEnabled()
    {
        return _surveyTimersPerCallEnabled;
    }

    /**
     * Method isValid
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        // Converts a validation failure into false; any other exception still propagates to the
        // caller.
        try
        {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex)
        {
            return false;
        }
        return true;
    }

    /**
     * Method marshal
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     *             null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     */
    public void marshal( java.io.Writer out )
        throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException
    {

        // Castor writes this object as XML to the writer; validation failures surface as
        // ValidationException rather than being caught here.
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     *             marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     *             null or if any SAXException is thrown during marshaling
     */
    public void marshal( org.xml.sax.ContentHandler handler )
        throws java.io.IOException,
            org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException
    {

        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    /**
     * Silently does nothing while no listener was ever added, so setters stay cheap on
     * listener-free instances.
     */
    protected void notifyPropertyChangeListeners( String fieldName, Object oldValue, Object newValue )
    {
        if (propertyChangeSupport == null)
        {
            return;
        }
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // setting the same value twice notifies once.
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Returns false only when no listener was ever registered; true does not prove that pcl was
     * actually among the listeners.
     */
    public boolean removePropertyChangeListener( PropertyChangeListener pcl )
    {
        if (propertyChangeSupport == null)
        {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Sets the value of field 'applicationSurveyFilter'.
     * 
     * @param applicationSurveyFilter the value of field
     *            'applicationSurveyFilter'.
     */
    public void setApplicationSurveyFilter( ApplicationSurveyFilter applicationSurveyFilter )
    {
        // Captured before assignment so listeners get the prior reference as the old value.
        Object oldApplicationSurveyFilter = this._applicationSurveyFilter;
        this._applicationSurveyFilter = applicationSurveyFilter;
        notifyPropertyChangeListeners("applicationSurveyFilter", oldApplicationSurveyFilter,
                this._applicationSurveyFilter);
    }

    /**
     * Sets the value of field 'bootstrapSurveyFilter'.
     * 
     * @param bootstrapSurveyFilter the value of field
     *            'bootstrapSurveyFilter'.
     */
    public void setBootstrapSurveyFilter( BootstrapSurveyFilter bootstrapSurveyFilter )
    {
        Object oldBootstrapSurveyFilter = this._bootstrapSurveyFilter;
        this._bootstrapSurveyFilter = bootstrapSurveyFilter;
        notifyPropertyChangeListeners("bootstrapSurveyFilter", oldBootstrapSurveyFilter, this._bootstrapSurveyFilter);
    }

    /**
     * Sets the value of field 'clientType'.
     * 
     * @param clientType the value of field 'clientType'.
     */
    public void setClientType( String clientType )
    {
        // The constructor routes through here, so any override of this setter runs during
        // construction.
        Object oldClientType = this._clientType;
        this._clientType = clientType;
        notifyPropertyChangeListeners("clientType", oldClientType, this._clientType);
    }

    /**
     * Sets the value of field 'conditionalConfig'.
     * 
     * @param conditionalConfig the value of field 'conditionalConfig'
     */
    public void setConditionalConfig( ConditionalConfig conditionalConfig )
    {
        Object oldConditionalConfig = this._conditionalConfig;
        this._conditionalConfig = conditionalConfig;
        notifyPropertyChangeListeners("conditionalConfig", oldConditionalConfig, this._conditionalConfig);
    }

    /**
     * Sets the value of field 'containerSurveyFilter'.
     * 
     * @param containerSurveyFilter the value of field
     *            'containerSurveyFilter'.
     */
    public void setContainerSurveyFilter( ContainerSurveyFilter containerSurveyFilter )
    {
        Object oldContainerSurveyFilter = this._containerSurveyFilter;
        this._containerSurveyFilter = containerSurveyFilter;
        notifyPropertyChangeListeners("containerSurveyFilter", oldContainerSurveyFilter, this._containerSurveyFilter);
    }

    /**
     * Sets the value of field 'correlatedSurveyFilter'.
     * 
     * @param correlatedSurveyFilter the value of field
     *            'correlatedSurveyFilter'.
     */
    public void setCorrelatedSurveyFilter( CorrelatedSurveyFilter correlatedSurveyFilter )
    {
        Object oldCorrelatedSurveyFilter = this._correlatedSurveyFilter;
        this._correlatedSurveyFilter = correlatedSurveyFilter;
        notifyPropertyChangeListeners("correlatedSurveyFilter", oldCorrelatedSurveyFilter, this._correlatedSurveyFilter);
    }

    /**
     * Sets the value of field 'correlatingSurveyFilter'.
     * 
     * @param correlatingSurveyFilter the value of field
     *            'correlatingSurveyFilter'.
     */
    public void setCorrelatingSurveyFilter( CorrelatingSurveyFilter correlatingSurveyFilter )
    {
        Object oldCorrelatingSurveyFilter = this._correlatingSurveyFilter;
        this._correlatingSurveyFilter = correlatingSurveyFilter;
        notifyPropertyChangeListeners("correlatingSurveyFilter", oldCorrelatingSurveyFilter,
                this._correlatingSurveyFilter);
    }

    /**
     * Sets the value of field 'globalSurveyFilter'.
     * 
     * @param globalSurveyFilter the value of field
     *            'globalSurveyFilter'.
     */
    public void setGlobalSurveyFilter( GlobalSurveyFilter globalSurveyFilter )
    {
        Object oldGlobalSurveyFilter = this._globalSurveyFilter;
        this._globalSurveyFilter = globalSurveyFilter;
        notifyPropertyChangeListeners("globalSurveyFilter", oldGlobalSurveyFilter, this._globalSurveyFilter);
    }

    /**
     * Sets the value of field 'surveyComplexityFilterEnabled'.
     * 
     * @param surveyComplexityFilterEnabled the value of field
     *            'surveyComplexityFilterEnabled'.
     */
    public void setSurveyComplexityFilterEnabled( boolean surveyComplexityFilterEnabled )
    {
        // The old value is boxed before the field changes so the event carries both states.
        Object oldSurveyComplexityFilterEnabled = this._surveyComplexityFilterEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._surveyComplexityFilterEnabled = surveyComplexityFilterEnabled;
        // Set even when the value is unchanged, so an explicit false makes the has-method return
        // true.
        this._has_surveyComplexityFilterEnabled = true;
        notifyPropertyChangeListeners("surveyComplexityFilterEnabled", oldSurveyComplexityFilterEnabled,
                this._surveyComplexityFilterEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'surveyCountersEnabled'.
     * 
     * @param surveyCountersEnabled the value of field
     *            'surveyCountersEnabled'.
     */
    public void setSurveyCountersEnabled( boolean surveyCountersEnabled )
    {
        Object oldSurveyCountersEnabled = this._surveyCountersEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._surveyCountersEnabled = surveyCountersEnabled;
        // Presence is recorded on every call, including a call with false.
        this._has_surveyCountersEnabled = true;
        notifyPropertyChangeListeners("surveyCountersEnabled", oldSurveyCountersEnabled,
                this._surveyCountersEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'surveyCountersPerCallEnabled'.
     * 
     * @param surveyCountersPerCallEnabled the value of field
     *            'surveyCountersPerCallEnabled'.
     */
    public void setSurveyCountersPerCallEnabled( boolean surveyCountersPerCallEnabled )
    {
        Object oldSurveyCountersPerCallEnabled = this._surveyCountersPerCallEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._surveyCountersPerCallEnabled = surveyCountersPerCallEnabled;
        // Presence is recorded on every call, including a call with false.
        this._has_surveyCountersPerCallEnabled = true;
        notifyPropertyChangeListeners("surveyCountersPerCallEnabled", oldSurveyCountersPerCallEnabled,
                this._surveyCountersPerCallEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'surveyEnabled'.
     * 
     * @param surveyEnabled the value of field 'surveyEnabled'.
     */
    public void setSurveyEnabled( boolean surveyEnabled )
    {
        Object oldSurveyEnabled = this._surveyEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._surveyEnabled = surveyEnabled;
        // Presence is recorded on every call, including a call with false.
        this._has_surveyEnabled = true;
        notifyPropertyChangeListeners("surveyEnabled", oldSurveyEnabled, this._surveyEnabled ? Boolean.TRUE
                : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'surveyTimersEnabled'.
     * 
     * @param surveyTimersEnabled the value of field
     *            'surveyTimersEnabled'.
     */
    public void setSurveyTimersEnabled( boolean surveyTimersEnabled )
    {
        Object oldSurveyTimersEnabled = this._surveyTimersEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._surveyTimersEnabled = surveyTimersEnabled;
        // Presence is recorded on every call, including a call with false.
        this._has_surveyTimersEnabled = true;
        notifyPropertyChangeListeners("surveyTimersEnabled", oldSurveyTimersEnabled, this._surveyTimersEnabled ? Boolean.TRUE
                : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'surveyTimersPerCallEnabled'.
     * 
     * @param surveyTimersPerCallEnabled the value of field
     *            'surveyTimersPerCallEnabled'.
     */
    public void setSurveyTimersPerCallEnabled( boolean surveyTimersPerCallEnabled )
    {
        Object oldSurveyTimersPerCallEnabled = this._surveyTimersPerCallEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._surveyTimersPerCallEnabled = surveyTimersPerCallEnabled;
        // Presence is recorded on every call, including a call with false.
        this._has_surveyTimersPerCallEnabled = true;
        notifyPropertyChangeListeners("surveyTimersPerCallEnabled", oldSurveyTimersPerCallEnabled,
                this._surveyTimersPerCallEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'synchronizedConfig'.
     * 
     * @param synchronizedConfig the value of field
     *            'synchronizedConfig'.
     */
    public void setSynchronizedConfig( SynchronizedConfig synchronizedConfig )
    {
        Object oldSynchronizedConfig = this._synchronizedConfig;
        this._synchronizedConfig = synchronizedConfig;
        notifyPropertyChangeListeners("synchronizedConfig", oldSynchronizedConfig, this._synchronizedConfig);
    }

    /**
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     *             null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     * @return the unmarshaled
     *         com.sydalia.javaperf.instrument.conf.SurveyConfig
     */
    public static com.sydalia.javaperf.instrument.conf.SurveyConfig unmarshal( java.io.Reader reader )
        throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException
    {
        // Unmarshalling populates the object through its setters, so the _has_ flags reflect which
        // values the XML supplied.
        return (com.sydalia.javaperf.instrument.conf.SurveyConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(
                com.sydalia.javaperf.instrument.conf.SurveyConfig.class, reader);
    }

    /**
     * Method validate
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     *             object is an invalid instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException
    {
        // A fresh Validator per call; validation checks this object against its Castor descriptor.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }


}
