package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Server.
 */
public class Server implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private String _name;

    /**
     * Unlike Plugin, these fields have no initializer, so all three stay null until they are set.
     */
    private String _path;

    private String _url;

    /**
     * Field propertyChangeSupport
     */
    private PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public Server() {
        // No defaults are applied, so getName, getPath and getUrl return null on a new instance.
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
        // The support object is only created when the first listener is added. Before that,
        // setters notify no one.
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
     * Returns the value of field 'path'.
     * 
     * @return String
     * @return the value of field 'path'.
     */
    public String getPath()
    {
        return this._path;
    }

    /**
     * Returns the value of field 'url'.
     * 
     * @return String
     * @return the value of field 'url'.
     */
    public String getUrl()
    {
        return this._url;
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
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
        // Skipping here keeps setters cheap when nothing is listening.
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
        // Returns false only when no listener was ever added.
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
        // The old value is captured before assignment. Null to null, or an equal string, produces
        // no event.
        Object oldName = this._name;
        this._name = name;
        notifyPropertyChangeListeners("name", oldName, this._name);
    }

    /**
     * Sets the value of field 'path'.
     * 
     * @param path the value of field 'path'.
     */
    public void setPath(String path)
    {
        // A null path is stored without any check.
        Object oldPath = this._path;
        this._path = path;
        notifyPropertyChangeListeners("path", oldPath, this._path);
    }

    /**
     * Sets the value of field 'url'.
     * 
     * @param url the value of field 'url'.
     */
    public void setUrl(String url)
    {
        // The URL is stored as the given string, with no parsing or validation here.
        Object oldUrl = this._url;
        this._url = url;
        notifyPropertyChangeListeners("url", oldUrl, this._url);
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.xml.objects.Server unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The reader's root element must map to Server, or the unmarshal or the cast fails.
        return (com.sydalia.javaperf.xml.objects.Server) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.Server.class, reader);
    }

    /**
     * Method validate
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        // The Validator checks against Castor's descriptors for Server; nothing is checked in this
        // method itself.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
