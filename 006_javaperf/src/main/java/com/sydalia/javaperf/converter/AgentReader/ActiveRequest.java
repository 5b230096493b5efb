package com.sydalia.javaperf.converter.AgentReader;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class ActiveRequest.
 */
public class ActiveRequest implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _arname;

    /**
     * Free-form text with no setter checks, so null or empty is stored as given and reported to
     * listeners unchanged.
     */
    private java.lang.String _type;

    /**
     * A primitive long cannot be null, so whether a value is present is kept in _has_count rather
     * than in this field.
     */
    private long _count;

    /**
     * keeps track of state for field: _count
     */
    private boolean _has_count;

    /**
     * Defaults to 0.0, which cannot be told apart from a real total of zero without checking
     * _has_total.
     */
    private double _total;

    /**
     * keeps track of state for field: _total
     */
    private boolean _has_total;

    /**
     * Stays at 0 until setMin is called, so the has flag is the only way to tell an unset minimum
     * from a real 0.
     */
    private long _min;

    /**
     * keeps track of state for field: _min
     */
    private boolean _has_min;

    /**
     * Nothing here keeps _max at or above _min; any relation between them is for the caller to
     * maintain.
     */
    private long _max;

    /**
     * keeps track of state for field: _max
     */
    private boolean _has_max;

    /**
     * Created lazily by the first addPropertyChangeListener call, so it stays null on objects that
     * nobody listens to.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public ActiveRequest() {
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
        // The support object is created on first use, so every later notify or remove call has to
        // allow for it being null.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Only the presence flag is cleared; _count keeps its last value, so getCount still returns
     * that old number afterwards.
     */
    public void deleteCount()
    {
        this._has_count= false;
        // The old value is sent and the new value is null, so listeners see this as the field
        // being removed, not set to zero.
        notifyPropertyChangeListeners("count", new Long(this._count), null);

    }

    public void deleteMax()
    {
        this._has_max= false;
        // As with count, getMax keeps returning the stale value after this; check hasMax before
        // trusting it.
        notifyPropertyChangeListeners("max", new Long(this._max), null);

    }

    public void deleteMin()
    {
        this._has_min= false;
        notifyPropertyChangeListeners("min", new Long(this._min), null);

    }

    public void deleteTotal()
    {
        this._has_total= false;
        // Double.equals is used when old and new are compared, so a NaN total still counts as a
        // change against the null new value.
        notifyPropertyChangeListeners("total", new Double(this._total), null);

    }

    /**
     * Returns the value of field 'arname'.
     * 
     * @return String
     * @return the value of field 'arname'.
     */
    public java.lang.String getArname()
    {
        return this._arname;
    }

    /**
     * Returns the value of field 'count'.
     * 
     * @return long
     * @return the value of field 'count'.
     */
    public long getCount()
    {
        // Returns 0 when the count was never set; only hasCount tells that case apart from a real
        // zero.
        return this._count;
    }

    /**
     * Returns the value of field 'max'.
     * 
     * @return long
     * @return the value of field 'max'.
     */
    public long getMax()
    {
        return this._max;
    }

    /**
     * Returns the value of field 'min'.
     * 
     * @return long
     * @return the value of field 'min'.
     */
    public long getMin()
    {
        return this._min;
    }

    /**
     * Returns the value of field 'total'.
     * 
     * @return double
     * @return the value of field 'total'.
     */
    public double getTotal()
    {
        return this._total;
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
     * Method hasCount.
     * 
     * @return true if at least one Count has been added
     */
    public boolean hasCount()
    {
        return this._has_count;
    }

    /**
     * Method hasMax.
     * 
     * @return true if at least one Max has been added
     */
    public boolean hasMax()
    {
        return this._has_max;
    }

    /**
     * Method hasMin.
     * 
     * @return true if at least one Min has been added
     */
    public boolean hasMin()
    {
        return this._has_min;
    }

    /**
     * Method hasTotal.
     * 
     * @return true if at least one Total has been added
     */
    public boolean hasTotal()
    {
        return this._has_total;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        // Any ValidationException is caught and turned into false, so the reason for the failure
        // is lost; call validate to get it.
        try {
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
        // Notifying with no listeners registered does nothing, which keeps setters cheap on
        // objects nobody is watching.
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
        // Returns false only when no listener was ever added; a true result does not prove the
        // given listener was registered.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Sets the value of field 'arname'.
     * 
     * @param arname the value of field 'arname'.
     */
    public void setArname(java.lang.String arname)
    {
        java.lang.Object oldValue = this._arname;
        this._arname = arname;
        notifyPropertyChangeListeners("arname", oldValue, this._arname);

    }

    /**
     * Sets the value of field 'count'.
     * 
     * @param count the value of field 'count'.
     */
    public void setCount(long count)
    {
        // The old value is captured before the field is overwritten so listeners get a real before
        // and after pair.
        java.lang.Object oldValue = new Long(this._count);
        this._count = count;
        // The flag is set even if the same value is stored again; firePropertyChange itself skips
        // events whose old and new values are equal.
        this._has_count = true;
        notifyPropertyChangeListeners("count", oldValue, new Long(this._count));

    }

    /**
     * Sets the value of field 'max'.
     * 
     * @param max the value of field 'max'.
     */
    public void setMax(long max)
    {
        java.lang.Object oldValue = new Long(this._max);
        this._max = max;
        this._has_max = true;
        notifyPropertyChangeListeners("max", oldValue, new Long(this._max));

    }

    /**
     * Sets the value of field 'min'.
     * 
     * @param min the value of field 'min'.
     */
    public void setMin(long min)
    {
        java.lang.Object oldValue = new Long(this._min);
        this._min = min;
        this._has_min = true;
        notifyPropertyChangeListeners("min", oldValue, new Long(this._min));

    }

    /**
     * Sets the value of field 'total'.
     * 
     * @param total the value of field 'total'.
     */
    public void setTotal(double total)
    {
        java.lang.Object oldValue = new Double(this._total);
        this._total = total;
        this._has_total = true;
        notifyPropertyChangeListeners("total", oldValue, new Double(this._total));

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
     * @return ActiveRequest
     */
    public static com.sydalia.javaperf.converter.AgentReader.ActiveRequest unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast holds because the target class is passed explicitly to Unmarshaller.
        return (com.sydalia.javaperf.converter.AgentReader.ActiveRequest) Unmarshaller.unmarshal(com.sydalia.javaperf.converter.AgentReader.ActiveRequest.class, reader);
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
        // A fresh Validator is built on every call, so validate holds no shared state between
        // calls.
        validator.validate(this);
    }

}
