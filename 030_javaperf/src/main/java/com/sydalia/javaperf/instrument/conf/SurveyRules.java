package com.sydalia.javaperf.instrument.conf;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class SurveyRules.
 */
public class SurveyRules implements java.io.Serializable {


	
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _surveyFilterEnabled
     */
    private boolean _surveyFilterEnabled;

    /**
     * keeps track of state for field: _surveyFilterEnabled
     */
    private boolean _has_surveyFilterEnabled;

    /**
     * Field _surveyIncludeFilter
     */
    private SurveyIncludeFilter _surveyIncludeFilter;

    /**
     * Field _surveyExcludeFilter
     */
    private SurveyExcludeFilter _surveyExcludeFilter;

    
    /**
     * Lazily created by addPropertyChangeListener; before that, setters fire nothing.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;
    

    //----------------/
    //- Constructors -/
    //----------------/

    public SurveyRules() {
        // Both filters start as null and the enabled flag as unset, so callers must check for null
        // filters and use hasSurveyFilterEnabled.
        super();
    } //-- com.sydalia.javaperf.instrument.conf.SurveyRules()


    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener
     * 
     * 
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport==null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(java.beans.PropertyChangeListener) 

    /**
     * Method deleteSurveyFilterEnabled
     *  
     */
    public void deleteSurveyFilterEnabled()
    {
        // Only the presence flag is cleared; the last boolean value remains readable through the
        // getters.
        this._has_surveyFilterEnabled= false;
        // Null as the new value signals that the field is now unset, not that it became false.
        notifyPropertyChangeListeners("surveyFilterEnabled", (_surveyFilterEnabled?Boolean.TRUE:Boolean.FALSE), null);
    } //-- void deleteSurveyFilterEnabled() 

    /**
     * Returns the value of field 'surveyExcludeFilter'.
     * 
     * @return SurveyExcludeFilter
     * @return the value of field 'surveyExcludeFilter'.
     */
    public SurveyExcludeFilter getSurveyExcludeFilter()
    {
        return this._surveyExcludeFilter;
    } //-- SurveyExcludeFilter getSurveyExcludeFilter() 

    /**
     * Returns the value of field 'surveyFilterEnabled'.
     * 
     * @return boolean
     * @return the value of field 'surveyFilterEnabled'.
     */
    public boolean getSurveyFilterEnabled()
    {
        return this._surveyFilterEnabled;
    } //-- boolean getSurveyFilterEnabled() 

    /**
     * Returns the value of field 'surveyIncludeFilter'.
     * 
     * @return SurveyIncludeFilter
     * @return the value of field 'surveyIncludeFilter'.
     */
    public SurveyIncludeFilter getSurveyIncludeFilter()
    {
        // May be null when no include filter was set or unmarshalled.
        return this._surveyIncludeFilter;
    } //-- SurveyIncludeFilter getSurveyIncludeFilter() 

    /**
     * Method hasSurveyFilterEnabled
     * 
     * 
     * 
     * @return boolean
     */
    public boolean hasSurveyFilterEnabled()
    {
        // False until setSurveyFilterEnabled runs, and again after deleteSurveyFilterEnabled,
        // whatever the stored boolean is.
        return this._has_surveyFilterEnabled;
    } //-- boolean hasSurveyFilterEnabled() 

    /**
     * Returns the value of field 'surveyFilterEnabled'.
     * 
     * @return boolean
     * @return the value of field 'surveyFilterEnabled'.
     */
    public boolean isSurveyFilterEnabled()
    {
        return this._surveyFilterEnabled;
    } //-- boolean isSurveyFilterEnabled() 

    /**
     * Method isValid
     * 
     * 
     * 
     * @return boolean
     */
    public boolean isValid()
    {
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method marshal
     * 
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal
     * 
     * 
     * 
     * @param handler
     * @throws java.io.IOException
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Method notifyPropertyChangeListeners
     * 
     * 
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(java.lang.String fieldName, java.lang.Object oldValue, java.lang.Object newValue)
    {
        if (propertyChangeSupport!=null) {
            propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
        }
    } //-- void notifyPropertyChangeListeners(java.lang.String, java.lang.Object, java.lang.Object) 

    /**
     * Method removePropertyChangeListener
     * 
     * 
     * 
     * @param pcl
     * @return boolean
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport==null) return false;
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(java.beans.PropertyChangeListener) 

    /**
     * Sets the value of field 'surveyExcludeFilter'.
     * 
     * @param surveyExcludeFilter the value of field
     * 'surveyExcludeFilter'.
     */
    public void setSurveyExcludeFilter(SurveyExcludeFilter surveyExcludeFilter)
    {
        // The old reference is captured first so listeners get the replaced object; setting the
        // same instance again fires nothing.
        Object oldSurveyExcludeFilter = this._surveyExcludeFilter;
        this._surveyExcludeFilter = surveyExcludeFilter;
        notifyPropertyChangeListeners("surveyExcludeFilter", oldSurveyExcludeFilter, _surveyExcludeFilter);
    } //-- void setSurveyExcludeFilter(SurveyExcludeFilter) 

    /**
     * Sets the value of field 'surveyFilterEnabled'.
     * 
     * @param surveyFilterEnabled the value of field
     * 'surveyFilterEnabled'.
     */
    public void setSurveyFilterEnabled(boolean surveyFilterEnabled)
    {
    	Object oldSurveyFilterEnabled = (_surveyFilterEnabled?Boolean.TRUE:Boolean.FALSE);
        this._surveyFilterEnabled = surveyFilterEnabled;
        // Set even for false, so an explicit false is distinguishable from absent.
        this._has_surveyFilterEnabled = true;
        notifyPropertyChangeListeners("surveyFilterEnabled", oldSurveyFilterEnabled, (_surveyFilterEnabled?Boolean.TRUE:Boolean.FALSE));
    } //-- void setSurveyFilterEnabled(boolean) 

    /**
     * Sets the value of field 'surveyIncludeFilter'.
     * 
     * @param surveyIncludeFilter the value of field
     * 'surveyIncludeFilter'.
     */
    public void setSurveyIncludeFilter(SurveyIncludeFilter surveyIncludeFilter)
    {
    	// Null is accepted and clears the include filter; listeners then see null as the new
    	// value.
    	Object oldSurveyIncludeFilter = this._surveyIncludeFilter;
        this._surveyIncludeFilter = surveyIncludeFilter;
        notifyPropertyChangeListeners("surveyIncludeFilter", oldSurveyIncludeFilter, _surveyIncludeFilter);
    } //-- void setSurveyIncludeFilter(SurveyIncludeFilter) 

    /**
     * Method unmarshal
     * 
     * 
     * 
     * @param reader
     * @return SurveyRules
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public static SurveyRules unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast holds because the target class is passed to Castor explicitly.
        return (SurveyRules) Unmarshaller.unmarshal(SurveyRules.class, reader);
    } //-- SurveyRules unmarshal(java.io.Reader) 

    /**
     * Method validate
     * 
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    } //-- void validate() 

}
