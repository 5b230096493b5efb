/*
 * Holds one plugin name that Castor can read from and write to XML, and reports changes to
 * optional JavaBeans listeners. The listener support object is created only when the first
 * listener is added, so notifyPropertyChangeListeners does nothing before then. Castor's Validator
 * does the checking in validate, and isValid only turns its exception into a boolean.
 */
package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Plugin.
 */
public class Plugin implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private String _name = "";

    /**
     * Field propertyChangeSupport
     */
    private PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public Plugin() {
        super();
        // No listener can exist yet, so this call fires no event; it only sets _name to the same
        // empty string the field initializer already gave it.
        setName("");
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
        // Creating the support object here makes its existence the marker for whether any listener
        // was ever registered.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Returns the value of field 'name'.
     * 
     * @return String
     * @return the value of field 'name'.
     */
    public String getName()
    {
        return this._name;
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        try {
            // Any ValidationException from validate becomes false. Other runtime exceptions still
            // propagate.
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
        // A null support object means no listener was ever added, so there is nobody to notify.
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
        // False means only that no listener was ever added. True is returned even if pcl was not
        // registered, because PropertyChangeSupport ignores the removal of an unknown listener.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Sets the value of field 'name'.
     * 
     * @param name the value of field 'name'.
     */
    public void setName(String name)
    {
        // The old value is captured before the overwrite so the event carries both values.
        // PropertyChangeSupport skips the event when both are equal and non-null, so calling
        // setName("a") twice notifies listeners only once.
        Object oldName = this._name;
        this._name = name;
        notifyPropertyChangeListeners("name", oldName, this._name);
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.xml.objects.Plugin unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        return (com.sydalia.javaperf.xml.objects.Plugin) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.Plugin.class, reader);
    }

    /**
     * Method validate
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        Validator validator = new Validator();
        validator.validate(this);
    }

}
