package com.sydalia.javaperf.instrument.conf;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class SurveyRuleConditional.
 */
public class SurveyRuleConditional implements java.io.Serializable {


	
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _content
     */
    private String _content = "";

    /**
     * Field _extendToPackage
     */
    private boolean _extendToPackage;

    /**
     * keeps track of state for field: _extendToPackage
     */
    private boolean _has_extendToPackage;

    
    /**
     * Lazily created by addPropertyChangeListener; before that, setters fire nothing.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;
    

    //----------------/
    //- Constructors -/
    //----------------/

    public SurveyRuleConditional() {
        super();
        // Runs before any listener can exist, so it fires no event; it keeps content as "" rather
        // than null on a new instance.
        setContent("");
    } //-- com.sydalia.javaperf.instrument.conf.SurveyRuleConditional()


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
     * Method deleteExtendToPackage
     *  
     */
    public void deleteExtendToPackage()
    {
        // Only the presence flag is cleared; _extendToPackage keeps its last value, so
        // getExtendToPackage still returns it after deletion.
        this._has_extendToPackage= false;
        // Reports the retained value as old and null as new, marking the field as unset rather
        // than changed to false.
        notifyPropertyChangeListeners("extendToPackage", (_extendToPackage?Boolean.TRUE:Boolean.FALSE), null);
    } //-- void deleteExtendToPackage() 

    /**
     * Returns the value of field 'content'.
     * 
     * @return String
     * @return the value of field 'content'.
     */
    public String getContent()
    {
        return this._content;
    } //-- String getContent() 

    /**
     * Returns the value of field 'extendToPackage'.
     * 
     * @return boolean
     * @return the value of field 'extendToPackage'.
     */
    public boolean getExtendToPackage()
    {
        return this._extendToPackage;
    } //-- boolean getExtendToPackage() 

    /**
     * Method hasExtendToPackage
     * 
     * 
     * 
     * @return boolean
     */
    public boolean hasExtendToPackage()
    {
        // Distinguishes an explicitly set false from a never-set field, since the primitive
        // defaults to false either way.
        return this._has_extendToPackage;
    } //-- boolean hasExtendToPackage() 

    /**
     * Returns the value of field 'extendToPackage'.
     * 
     * @return boolean
     * @return the value of field 'extendToPackage'.
     */
    public boolean isExtendToPackage()
    {
        return this._extendToPackage;
    } //-- boolean isExtendToPackage() 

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
     * Sets the value of field 'content'.
     * 
     * @param content the value of field 'content'.
     */
    public void setContent(String content)
    {
    	// The old value is captured before assignment so listeners receive the real before/after
    	// pair; PropertyChangeSupport skips the event when both are equal and non-null.
    	Object oldContent = _content;
    	// Null is accepted and stored as it is; nothing here restores the empty-string default.
    	_content = content;

        notifyPropertyChangeListeners("content", oldContent , _content);
    } //-- void setContent(String) 

    /**
     * Sets the value of field 'extendToPackage'.
     * 
     * @param extendToPackage the value of field 'extendToPackage'.
     */
    public void setExtendToPackage(boolean extendToPackage)
    {
    	// Booleans are boxed because PropertyChangeSupport takes objects; setting the same value
    	// again fires nothing, since equal old and new values are skipped.
    	Object oldExtendToPackage = (_extendToPackage?Boolean.TRUE:Boolean.FALSE);
        this._extendToPackage = extendToPackage;
        // Marks the field present even when it is set to false, so hasExtendToPackage becomes
        // true.
        this._has_extendToPackage = true;
        notifyPropertyChangeListeners("extendToPackage", oldExtendToPackage, (_extendToPackage?Boolean.TRUE:Boolean.FALSE));
    } //-- void setExtendToPackage(boolean) 

    /**
     * Method unmarshal
     * 
     * 
     * 
     * @param reader
     * @return SurveyRuleConditional
     * @throws org.exolab.castor.xml.MarshalException
     * @throws org.exolab.castor.xml.ValidationException
     */
    public static SurveyRuleConditional unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        return (SurveyRuleConditional) Unmarshaller.unmarshal(SurveyRuleConditional.class, reader);
    } //-- SurveyRuleConditional unmarshal(java.io.Reader) 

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
