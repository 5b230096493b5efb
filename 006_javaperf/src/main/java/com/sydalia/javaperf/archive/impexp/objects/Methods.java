package com.sydalia.javaperf.archive.impexp.objects;

import java.util.ArrayList;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Methods.
 */
public class Methods implements java.io.Serializable {
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _methodList
     */
    private java.util.List _methodList;


      //-----------------/
     //- Constructors -/
    //-----------------/

    public Methods() {
        super();
        // The list is created eagerly, so list operations never see null, unlike the lazily
        // created listener support.
        this._methodList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addMethod
     * 
     * @param vMethod
     * @throws java.lang.IndexOutOfBoundsException
     */
    public void addMethod(
            final com.sydalia.javaperf.archive.impexp.objects.Method vMethod)
    throws java.lang.IndexOutOfBoundsException
    {
        // Null entries are accepted since the backing ArrayList allows them; validation may still
        // reject them later.
        this._methodList.add(vMethod);
        // Every list change fires with null as old and the live list as new; listeners receive the
        // mutable list itself, not a snapshot.
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
    }

    /**
     * Method addMethod
     * 
     * @param index
     * @param vMethod
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addMethod(
            final int index,
            final com.sydalia.javaperf.archive.impexp.objects.Method vMethod)
    throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList accepts index equal to size here, appending, and throws
        // IndexOutOfBoundsException beyond that.
        this._methodList.add(index, vMethod);
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
    }

    /**
     * Method addPropertyChangeListener
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(
            final java.beans.PropertyChangeListener pcl)
    {
        if (this.propertyChangeSupport == null)
        {
            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
                    this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method enumerateMethod
     */
    public java.util.Enumeration enumerateMethod()
    {
        // The enumeration is backed by the live list, so changing the list while enumerating can
        // throw ConcurrentModificationException.
        return java.util.Collections.enumeration(this._methodList);
    }

    /**
     * Method getMethod
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public com.sydalia.javaperf.archive.impexp.objects.Method getMethod(
            final int index)
    throws java.lang.IndexOutOfBoundsException
    {
        // Bounds are checked explicitly so the message names the valid range; for an empty list it
        // reads "[0..-1]".
        if ((index < 0) || (index >= this._methodList.size()))
        {
            throw new IndexOutOfBoundsException(new StringBuilder("getMethod: Index value '").append(index).append("' not in range [0..").append(this._methodList.size() - 1).append("]").toString());
        }
        
        return (com.sydalia.javaperf.archive.impexp.objects.Method) _methodList.get(index);
    }

    /**
     * Method getMethod.Returns the contents of the collection in an
     * Array.
     * 
     * @return this collection as an Array
     */
    public com.sydalia.javaperf.archive.impexp.objects.Method[] getMethod()
    {
        com.sydalia.javaperf.archive.impexp.objects.Method[] array = new com.sydalia.javaperf.archive.impexp.objects.Method[0];
        // A zero-length array lets toArray allocate one of the right size; an empty list yields an
        // empty array, never null.
        return (com.sydalia.javaperf.archive.impexp.objects.Method[]) this._methodList.toArray(array);
    }

    /**
     * Method getMethodCount
     */
    public int getMethodCount()
    {
        return this._methodList.size();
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
     * Method iterateMethod
     */
    public java.util.Iterator iterateMethod()
    {
        // The iterator is over the live list; removing through it changes the collection without
        // firing any event.
        return this._methodList.iterator();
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
        if (this.propertyChangeSupport == null)
        {
            return;
        }
        this.propertyChangeSupport.firePropertyChange(aFieldName, oldValue,
                newValue);
    }

    /**
     * Method removeAllMethod
     */
    public void removeAllMethod()
    {
        this._methodList.clear();
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
    }

    /**
     * Method removeMethod
     * 
     * @param vMethod
     * @return true if the object was removed from the collection.
     */
    public boolean removeMethod(
            final com.sydalia.javaperf.archive.impexp.objects.Method vMethod)
    {
        // Removal uses equals, and Method does not override it here, so only the same instance is
        // removed; the event fires even when nothing was removed.
        boolean removed = _methodList.remove(vMethod);
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
        return removed;
    }

    /**
     * Method removeMethodAt
     * 
     * @param index
     * @return the element removed from the collection
     */
    public com.sydalia.javaperf.archive.impexp.objects.Method removeMethodAt(
            final int index)
    {
        // No explicit bounds check: an invalid index throws ArrayList's own
        // IndexOutOfBoundsException before any event fires.
        java.lang.Object obj = this._methodList.remove(index);
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
        return (com.sydalia.javaperf.archive.impexp.objects.Method) obj;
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
     * Method setMethod
     * 
     * @param index
     * @param vMethod
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setMethod(
            final int index,
            final com.sydalia.javaperf.archive.impexp.objects.Method vMethod)
    throws java.lang.IndexOutOfBoundsException
    {
        // check bounds for index
        if ((index < 0) || (index >= this._methodList.size()))
        {
            // Unlike add, set rejects index equal to size, so it can only replace an existing
            // entry.
            throw new IndexOutOfBoundsException(new StringBuilder("setMethod: Index value '").append(index).append("' not in range [0..").append(this._methodList.size() - 1).append("]").toString());
        }
        
        this._methodList.set(index, vMethod);
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
    }

    /**
     * Method setMethod
     * 
     * @param vMethodArray
     */
    public void setMethod(
            final com.sydalia.javaperf.archive.impexp.objects.Method[] vMethodArray)
    {
        //-- copy array
        _methodList.clear();
        
        // The old contents are cleared before copying; a null array throws NullPointerException
        // after the list has already been emptied, with no event fired.
        for (int i = 0; i < vMethodArray.length; i++) {
                this._methodList.add(vMethodArray[i]);
        }
        notifyPropertyChangeListeners( "methodList"
                , null
                , this._methodList );
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     * @return the unmarshaled com.sydalia.javaperf.archive.impexp.objects.Methods
     */
    public static com.sydalia.javaperf.archive.impexp.objects.Methods unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast assumes the XML root maps to Methods; any other root can fail with
        // ClassCastException.
        return (com.sydalia.javaperf.archive.impexp.objects.Methods) Unmarshaller.unmarshal(com.sydalia.javaperf.archive.impexp.objects.Methods.class, reader);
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
