package com.sydalia.javaperf.archive.impexp.objects;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Method.
 */
public class Method implements java.io.Serializable {
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Name of the method
     */
    private java.lang.String _name;

    /**
     * Name of the class
     */
    private java.lang.String _classname;

    /**
     * Last update time
     */
    private long _updatetime;

    /**
     * keeps track of state for field: _updatetime
     */
    private boolean _has_updatetime;


      //-----------------/
     //- Constructors -/
    //-----------------/

    public Method() {
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(
            final java.beans.PropertyChangeListener pcl)
    {
        // Support is built on first add only; before that, notifications are dropped and removal
        // returns false.
        if (this.propertyChangeSupport == null)
        {
            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
                    this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method deleteUpdatetime
     */
    public void deleteUpdatetime()
    {
        // Only the flag is cleared; getUpdatetime keeps returning the previous value, so
        // hasUpdatetime must be checked.
        this._has_updatetime= false;
        notifyPropertyChangeListeners( "updatetime"
                , new Long( this._updatetime )
                , null );
    }

    /**
     * Returns the value of field 'classname'. The field
     * 'classname' has the following description: Name of the class
     * 
     * @return the value of field 'Classname'.
     */
    public java.lang.String getClassname()
    {
        return this._classname;
    }

    /**
     * Returns the value of field 'name'. The field 'name' has the
     * following description: Name of the method
     * 
     * @return the value of field 'Name'.
     */
    public java.lang.String getName()
    {
        return this._name;
    }

    /**
     * Returns the value of field 'updatetime'. The field
     * 'updatetime' has the following description: Last update time
     * 
     * @return the value of field 'Updatetime'.
     */
    public long getUpdatetime()
    {
        // Returns 0 when never set; hasUpdatetime distinguishes that from a real zero timestamp.
        return this._updatetime;
    }

    /**
     * Method hasUpdatetime
     */
    public boolean hasUpdatetime()
    {
        return this._has_updatetime;
    }

    /**
     * Method isValid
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
    }

    /**
     * Method marshal
     * 
     * @param out
     */
    public void marshal(
            final java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     */
    public void marshal(
            final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners
     * 
     * @param aFieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(
            final java.lang.String aFieldName,
            final java.lang.Object oldValue,
            final java.lang.Object newValue)
    {
        // No support means no listeners were ever added, so there is nobody to tell.
        if (this.propertyChangeSupport == null)
        {
            return;
        }
        this.propertyChangeSupport.firePropertyChange(aFieldName, oldValue,
                newValue);
    }

    /**
     * Method removePropertyChangeListener
     * 
     * @param pcl
     * @return true if listener support exists and the listener was
     * handed to it for removal, false if no listener was ever added.
     */
    public boolean removePropertyChangeListener(
            final java.beans.PropertyChangeListener pcl)
    {
        if (this.propertyChangeSupport == null)
        {
            return false;
        }
        this.propertyChangeSupport.removePropertyChangeListener( pcl );
        return true;
    }

    /**
     * Sets the value of field 'classname'. The field 'classname'
     * has the following description: Name of the class
     * 
     * @param classname the value of field 'classname'.
     */
    public void setClassname(
            final java.lang.String classname)
    {
        // The old reference is captured before overwrite so the event reports the true previous
        // name; String has no presence flag, so null itself means absent.
        java.lang.Object oldClassname = this._classname;
        this._classname = classname;
        // If old and new are equal non-null strings, PropertyChangeSupport fires no event; passing
        // null fires an event whenever the old value was non-null.
        notifyPropertyChangeListeners( "classname"
                , oldClassname
                , this._classname );
    }

    /**
     * Sets the value of field 'name'. The field 'name' has the
     * following description: Name of the method
     * 
     * @param name the value of field 'name'.
     */
    public void setName(
            final java.lang.String name)
    {
        java.lang.Object oldName = this._name;
        this._name = name;
        notifyPropertyChangeListeners( "name"
                , oldName
                , this._name );
    }

    /**
     * Sets the value of field 'updatetime'. The field
     * 'updatetime' has the following description: Last update time
     * 
     * @param updatetime the value of field 'updatetime'.
     */
    public void setUpdatetime(
            final long updatetime)
    {
        // The primitive is boxed before assignment so listeners receive the previous timestamp as
        // old value.
        java.lang.Object oldUpdatetime = new Long( this._updatetime );
        this._updatetime = updatetime;
        this._has_updatetime = true;
        notifyPropertyChangeListeners( "updatetime"
                , oldUpdatetime
                , new Long( this._updatetime ) );
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     * @return the unmarshaled com.sydalia.javaperf.archive.impexp.objects.Method
     */
    public static com.sydalia.javaperf.archive.impexp.objects.Method unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Fails with ClassCastException if the XML root does not map to Method.
        return (com.sydalia.javaperf.archive.impexp.objects.Method) Unmarshaller.unmarshal(com.sydalia.javaperf.archive.impexp.objects.Method.class, reader);
    }

    /**
     * Method validate
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

	
	//************************/
	//- instance variables  -/
	//************************/
	private java.beans.PropertyChangeSupport propertyChangeSupport;
       
}
