package com.sydalia.javaperf.log.plugin.xml;

import java.util.ArrayList;

/**
 * Class Jvmcache.
 */
public class Jvmcache implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * Internal list storage.
     */
    private java.util.List _jvminfoList;

    /**
     * Field propertyChangeSupport
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public Jvmcache() {
        super();
        this._jvminfoList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    public void addJvminfo(
            final com.sydalia.javaperf.log.plugin.xml.Jvminfo vJvminfo)
    throws java.lang.IndexOutOfBoundsException {
        this._jvminfoList.add(vJvminfo);
        // Listeners get a null old value and the live list as the new value, so they see the list
        // after the change, not a copy.
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
    }

    public void addJvminfo(
            final int index,
            final com.sydalia.javaperf.log.plugin.xml.Jvminfo vJvminfo)
    throws java.lang.IndexOutOfBoundsException {
        // Index must be in 0..size inclusive; the list itself throws IndexOutOfBoundsException
        // otherwise, before any listener is notified.
        this._jvminfoList.add(index, vJvminfo);
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
    }

    public void addPropertyChangeListener(
            final java.beans.PropertyChangeListener pcl) {
        // The change support is created lazily on the first listener, so objects with no listeners
        // carry none.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }

        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method enumerateJvminfo.
     * 
     * @return an Enumeration over all
     * com.sydalia.javaperf.log.plugin.xml.Jvminfo elements
     */
    public java.util.Enumeration enumerateJvminfo(
    ) {
        return java.util.Collections.enumeration(this._jvminfoList);
    }

    /**
     * Method getJvminfo.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return the value of the com.sydalia.javaperf.log.plugin.xml.Jvminfo at
     * the given index
     */
    public com.sydalia.javaperf.log.plugin.xml.Jvminfo getJvminfo(
            final int index)
    throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= this._jvminfoList.size()) {
            // Index must be in 0..size-1; on an empty list the message shows the range as [0..-1].
            throw new IndexOutOfBoundsException("getJvminfo: Index value '" + index + "' not in range [0.." + (this._jvminfoList.size() - 1) + "]");
        }

        return (Jvminfo) _jvminfoList.get(index);
    }

    /**
     * Method getJvminfo. Returns the contents of the collection in
     * an Array.
     * 
     * @return this collection as an Array
     */
    public com.sydalia.javaperf.log.plugin.xml.Jvminfo[] getJvminfo(
    ) {
        // A zero-length typed array lets toArray allocate a correctly sized Jvminfo array; an
        // empty list gives an empty array, never null.
        Jvminfo[] array = new Jvminfo[0];
        return (Jvminfo[]) this._jvminfoList.toArray(array);
    }

    /**
     * Method getJvminfoCount.
     * 
     * @return the size of this collection
     */
    public int getJvminfoCount(
    ) {
        return this._jvminfoList.size();
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid(
    ) {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only a ValidationException means invalid; any other exception still propagates to
            // the caller.
            return false;
        }
        return true;
    }

    /**
     * Method iterateJvminfo.
     * 
     * @return an Iterator over all
     * com.sydalia.javaperf.log.plugin.xml.Jvminfo elements
     */
    public java.util.Iterator iterateJvminfo(
    ) {
        // The iterator is over the live list, so changing the list while iterating can make it
        // fail.
        return this._jvminfoList.iterator();
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(
            final java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(
            final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(
            final java.lang.String fieldName,
            final java.lang.Object oldValue,
            final java.lang.Object newValue) {
        // No change support exists until a listener has been added, so notification is skipped.
        if (propertyChangeSupport == null) {
            // If we get here, then we don't have listeners, so we can exit.
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllJvminfo(
    ) {
        this._jvminfoList.clear();
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
    }

    /**
     * 
     * 
     * @param vJvminfo
     * @return true if the object was removed from the collection.
     */
    public boolean removeJvminfo(
            final com.sydalia.javaperf.log.plugin.xml.Jvminfo vJvminfo) {
        // Listeners are notified even when nothing was removed.
        boolean removed = _jvminfoList.remove(vJvminfo);
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
        return removed;
    }

    /**
     * Method removeJvminfoAt.
     * 
     * @param index
     * @return the element removed from the collection
     */
    public com.sydalia.javaperf.log.plugin.xml.Jvminfo removeJvminfoAt(
            final int index) {
        // The list throws IndexOutOfBoundsException for a bad index, before listeners are
        // notified.
        java.lang.Object obj = this._jvminfoList.remove(index);
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
        return (Jvminfo) obj;
    }

    /**
     * 
     * 
     * @param pcl
     * @return true if the PropertyChangeListener was removed from the list
     */
    public boolean removePropertyChangeListener(
            final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            // With no change support created, no listener can have been registered.
            return false; // Actually, it wasn't in the list in the first place.
        }
        // Returns true whenever change support exists, whether or not this listener was
        // registered.
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public void setJvminfo(
            final int index,
            final com.sydalia.javaperf.log.plugin.xml.Jvminfo vJvminfo)
    throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= this._jvminfoList.size()) {
            throw new IndexOutOfBoundsException("setJvminfo: Index value '" + index + "' not in range [0.." + (this._jvminfoList.size() - 1) + "]");
        }

        this._jvminfoList.set(index, vJvminfo);
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
    }

    public void setJvminfo(
            final com.sydalia.javaperf.log.plugin.xml.Jvminfo[] vJvminfoArray) {
        //-- copy array
        _jvminfoList.clear();

        // The old contents are cleared first, so a null array leaves the list empty and then
        // throws; an empty array leaves it empty. Listeners are told once, after all elements are
        // added.
        for (int i = 0; i < vJvminfoArray.length; i++) {
                this._jvminfoList.add(vJvminfoArray[i]);
        }
        notifyPropertyChangeListeners("jvminfoList", null, this._jvminfoList);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled com.sydalia.javaperf.log.plugin.xml.Jvmcache
     */
    public static com.sydalia.javaperf.log.plugin.xml.Jvmcache unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (com.sydalia.javaperf.log.plugin.xml.Jvmcache) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.log.plugin.xml.Jvmcache.class, reader);
    }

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
    }

}
