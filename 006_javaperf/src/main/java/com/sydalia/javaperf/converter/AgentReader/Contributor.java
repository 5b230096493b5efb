package com.sydalia.javaperf.converter.AgentReader;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Contributor.
 */
public class Contributor implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private int _responseCount;

    /**
     * keeps track of state for field: _responseCount
     */
    private boolean _has_responseCount;

    /**
     * The has flag, not a zero value, is what marks responseTotal as set.
     */
    private double _responseTotal;

    /**
     * keeps track of state for field: _responseTotal
     */
    private boolean _has_responseTotal;

    private java.lang.String _type;

    /**
     * Setters store whatever string they get, null included, and fire a change event for it.
     */
    private java.lang.String _name;

    private java.lang.String _bean;

    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public Contributor() {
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
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // Listener support is allocated lazily here; it is the only place that creates it.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public void deleteResponseCount()
    {
        // Only the presence flag is cleared; getResponseCount still returns the previous value
        // afterwards.
        this._has_responseCount= false;
        notifyPropertyChangeListeners("responseCount", new Integer(this._responseCount), null);

    }

    public void deleteResponseTotal()
    {
        this._has_responseTotal= false;
        // The old Double is sent with a null new value, marking the field as removed for
        // listeners.
        notifyPropertyChangeListeners("responseTotal", new Double(this._responseTotal), null);

    }

    /**
     * Returns the value of field 'bean'.
     * 
     * @return String
     * @return the value of field 'bean'.
     */
    public java.lang.String getBean()
    {
        return this._bean;
    }

    /**
     * Returns the value of field 'name'.
     * 
     * @return String
     * @return the value of field 'name'.
     */
    public java.lang.String getName()
    {
        return this._name;
    }

    /**
     * Returns the value of field 'responseCount'.
     * 
     * @return int
     * @return the value of field 'responseCount'.
     */
    public int getResponseCount()
    {
        // Returns 0 when unset; check hasResponseCount to tell that case apart from a real zero.
        return this._responseCount;
    }

    /**
     * Returns the value of field 'responseTotal'.
     * 
     * @return double
     * @return the value of field 'responseTotal'.
     */
    public double getResponseTotal()
    {
        return this._responseTotal;
    }

    /**
     * Returns the value of field 'type'.
     * 
     * @return String
     * @return the value of field 'type'.
     */
    public java.lang.String getType()
    {
        return this._type;
    }

    /**
     * Method hasResponseCount.
     * 
     * @return true if at least one ResponseCount has been added
     */
    public boolean hasResponseCount()
    {
        return this._has_responseCount;
    }

    /**
     * Method hasResponseTotal.
     * 
     * @return true if at least one ResponseTotal has been added
     */
    public boolean hasResponseTotal()
    {
        return this._has_responseTotal;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        try {
            // A validation failure becomes false; call validate directly to see why.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal.
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners.
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(java.lang.String fieldName, Object oldValue, Object newValue)
    {
        // Without a listener the notification is dropped, which is normal and not an error.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Method removePropertyChangeListener.
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            // false means no listener was ever registered, not that this particular listener was
            // missing.
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Sets the value of field 'bean'.
     * 
     * @param bean the value of field 'bean'.
     */
    public void setBean(java.lang.String bean)
    {
        java.lang.Object oldValue = this._bean;
        this._bean = bean;
        notifyPropertyChangeListeners("bean", oldValue, this._bean);

    }

    /**
     * Sets the value of field 'name'.
     * 
     * @param name the value of field 'name'.
     */
    public void setName(java.lang.String name)
    {
        java.lang.Object oldValue = this._name;
        this._name = name;
        notifyPropertyChangeListeners("name", oldValue, this._name);

    }

    /**
     * Sets the value of field 'responseCount'.
     * 
     * @param responseCount the value of field 'responseCount'.
     */
    public void setResponseCount(int responseCount)
    {
        // The previous value is boxed before being overwritten so the event carries the real old
        // value.
        java.lang.Object oldValue = new Integer(this._responseCount);
        this._responseCount = responseCount;
        // The presence flag is set before listeners run, so a listener reading hasResponseCount
        // sees true.
        this._has_responseCount = true;
        notifyPropertyChangeListeners("responseCount", oldValue, new Integer(this._responseCount));

    }

    /**
     * Sets the value of field 'responseTotal'.
     * 
     * @param responseTotal the value of field 'responseTotal'.
     */
    public void setResponseTotal(double responseTotal)
    {
        java.lang.Object oldValue = new Double(this._responseTotal);
        this._responseTotal = responseTotal;
        this._has_responseTotal = true;
        notifyPropertyChangeListeners("responseTotal", oldValue, new Double(this._responseTotal));

    }

    /**
     * Sets the value of field 'type'.
     * 
     * @param type the value of field 'type'.
     */
    public void setType(java.lang.String type)
    {
        java.lang.Object oldValue = this._type;
        this._type = type;
        notifyPropertyChangeListeners("type", oldValue, this._type);

    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return Contributor
     */
    public static com.sydalia.javaperf.converter.AgentReader.Contributor unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The explicit target class lets the result be cast straight to Contributor.
        return (com.sydalia.javaperf.converter.AgentReader.Contributor) Unmarshaller.unmarshal(com.sydalia.javaperf.converter.AgentReader.Contributor.class, reader);
    }

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
