package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * if rule.
 */
public class LeakseekerRuleConditional implements java.io.Serializable {
    
    
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/
    
    /**
     * Use condition resolution:
     * 1) none - use '*'
     * 2) char value - use one character - which usually is
     *         '*', but can be any other one
     * 3) rgex - use regular expression
     */
    private java.lang.String _content = "";
    
    /**
     * use extendToPackage="true" to include all sub packages as well
     */
    private boolean _extendToPackage;
    
    /**
     * keeps track of state for field: _extendToPackage
     */
    private boolean _has_extendToPackage;
    
    /**
     * Created on the first added listener.
     */
    private PropertyChangeSupport propertyChangeSupport;
    
    //----------------/
    //- Constructors -/
    //----------------/
    
    public LeakseekerRuleConditional() {
        // The empty string set here is the same default the field initializer gives, so content
        // starts as "", not null.
        super();
        // Goes through the setter; no listener can exist yet, so no event fires.
        setContent("");
    } //-- com.sydalia.javaperf.instrument.conf.LeakseekerRuleConditional()
    
    
    //-----------/
    //- Methods -/
    //-----------/
    
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null)
            propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(pcl);
    } //-- void addPropertyChangeListener(PropertyChangeListener)

    /**
     * Method deleteExtendToPackage
     */
    public void deleteExtendToPackage(
    ) {
        // Only the presence flag is cleared; the stored boolean keeps its last value, so
        // getExtendToPackage can still return true after deletion.
        this._has_extendToPackage= false;
        // The event reports the retained boolean as the old value and null as the new value.
        notifyPropertyChangeListeners("extendToPackage", (_extendToPackage ? Boolean.TRUE : Boolean.FALSE),null);
    } //-- void deleteExtendToPackage() 

    /**
     * Returns the value of field 'content'. The field 'content'
     * has the following description: Use condition resolution:
     * 1) none - use '*'
     * 2) char value - use one character - which usually is
     *         '*', but can be any other one
     * 3) rgex - use regular expression
     * 
     * @return the value of field 'content'.
     */
    public java.lang.String getContent(
    ) {
        // Content may be null if setContent was given null, since the setter does not check.
        return this._content;
    } //-- java.lang.String getContent() 

    /**
     * Returns the value of field 'extendToPackage'. The field
     * 'extendToPackage' has the following description: use
     * extendToPackage="true" to include all sub packages as well
     * 
     * @return the value of field 'extendToPackage'.
     */
    public boolean getExtendToPackage(
    ) {
        return this._extendToPackage;
    } //-- boolean getExtendToPackage() 

    /**
     * Method hasExtendToPackage
     */
    public boolean hasExtendToPackage(
    ) {
        // Distinguishes an explicitly set false from a value that was never set, since both read
        // false from the getter.
        return this._has_extendToPackage;
    } //-- boolean hasExtendToPackage() 

    /**
     * Method isExtendToPackage
     */
    public boolean isExtendToPackage(
    ) {
        // Same value as getExtendToPackage, under the "is" naming convention.
        return this._extendToPackage;
    } //-- boolean isExtendToPackage() 

    /**
     * Returns true if this object is valid according to the schema
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        try {
            // Returns false only when validation throws ValidationException.
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    public void marshal(
            java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    public void marshal(
            org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Supports PropertyChangeListeners.
     * 
     * @param name
     */
    protected void notifyPropertyChangeListeners(String name, Object oldValue, Object newValue) {
        if (propertyChangeSupport == null)
            return;
        propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    } //-- void notifyPropertyChangeListeners(String, Object, Object) 

    /**
     * Method removePropertyChangeListener
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        // Returns false only when no listener was ever added.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    } //-- boolean removePropertyChangeListener(PropertyChangeListener) 

    /**
     * Sets the value of field 'content'. The field 'content' has
     * the following description: Use condition resolution:
     * 1) none - use '*'
     * 2) char value - use one character - which usually is
     *         '*', but can be any other one
     * 3) rgex - use regular expression
     * 
     * @param content the value of field 'content'.
     */
    public void setContent(
            java.lang.String content) {
        // Setting the same string again fires no event, because PropertyChangeSupport skips equal
        // non-null values.
        Object oldValue = this._content;
        this._content = content;
        notifyPropertyChangeListeners("content", oldValue, this._content);
    } //-- void setContent(java.lang.String) 

    /**
     * Sets the value of field 'extendToPackage'. The field
     * 'extendToPackage' has the following description: use
     * extendToPackage="true" to include all sub packages as well
     * 
     * @param extendToPackage the value of field 'extendToPackage'.
     */
    public void setExtendToPackage(
            boolean extendToPackage) {
        // The boolean is boxed so the old and new values can be compared; setting the same value
        // again fires no event even when it marks the field as present.
        Object oldValue = (_extendToPackage ? Boolean.TRUE : Boolean.FALSE);
        this._extendToPackage = extendToPackage;
        // Marks the field as explicitly set, so hasExtendToPackage reports it even when the value
        // is false.
        this._has_extendToPackage = true;
        notifyPropertyChangeListeners("extendToPackage", oldValue, (_extendToPackage ? Boolean.TRUE : Boolean.FALSE));
    } //-- void setExtendToPackage(boolean) 

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.instrument.conf.LeakseekerRuleConditional unmarshal(
            java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Unmarshals a standalone conditional element from the reader into a new instance.
        return (com.sydalia.javaperf.instrument.conf.LeakseekerRuleConditional) Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.LeakseekerRuleConditional.class, reader);
    } //-- com.sydalia.javaperf.instrument.conf.LeakseekerRuleConditional unmarshal(java.io.Reader) 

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
    } //-- void validate() 

}
