package com.sydalia.javaperf.upgrade.xml.history;

import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Root of the upgrade history XML: an ordered list of Modification records, with bean events on
 * every change to that list.
 */
public class UpgradeHistory implements java.io.Serializable {
    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/
    private java.util.List _modificationList = new java.util.ArrayList();

    private PropertyChangeSupport propertyChangeSupport;

    // ----------------/
    // - Constructors -/
    // ----------------/
    public UpgradeHistory() {
        super();
    }

    // --------------/
    // - Methods -/
    // --------------/
    /**
     * Method addModification.
     * 
     * @param vModification
     */
    public void addModification(
            com.sydalia.javaperf.upgrade.xml.history.Modification vModification)
            throws java.lang.IndexOutOfBoundsException {
        this._modificationList.add(vModification);
        // Old value is null and new is the live list itself, so the event always fires, and
        // listeners see later changes through that reference too.
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
    }

    /**
     * Method addModification.
     * 
     * @param index
     * @param vModification
     * @throws java.lang.IndexOutOfBoundsException
     *             if the index given is outside the bounds of
     *             the collection
     */
    public void addModification(
            int index,
            com.sydalia.javaperf.upgrade.xml.history.Modification vModification)
            throws java.lang.IndexOutOfBoundsException {
        // ArrayList.add throws IndexOutOfBoundsException here for an index below 0 or above the
        // size; an index equal to the size appends.
        this._modificationList.add(index, vModification);
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
    }

    /**
     * Method addPropertyChangeListener.
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (this.propertyChangeSupport == null) {
            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
                    this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method enumerateModification.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateModification() {
        // Built over the live list; changing the list while walking it can make the walk fail.
        return java.util.Collections.enumeration(this._modificationList);
    }

    /**
     * Method getModification.
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException
     *             if the index given is outside the bounds of
     *             the collection
     * @return Modification
     */
    public com.sydalia.javaperf.upgrade.xml.history.Modification getModification(
            int index) throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= this._modificationList.size()) {
            // With an empty list the message reads "not in range [0..-1]", since size minus one is
            // -1.
            throw new IndexOutOfBoundsException("getModification: Index value '"
                    + index + "' not in range [0.."
                    + (this._modificationList.size() - 1) + "]");
        }

        return (com.sydalia.javaperf.upgrade.xml.history.Modification) _modificationList
                .get(index);
    }

    /**
     * Method getModification.Returns the contents of the collection in an
     * Array.
     * 
     * @return Modification
     */
    public com.sydalia.javaperf.upgrade.xml.history.Modification[] getModification() {
        // A zero-length array lets toArray allocate one of the right size and type; an empty
        // history gives an empty array, never null.
        com.sydalia.javaperf.upgrade.xml.history.Modification[] array = new com.sydalia.javaperf.upgrade.xml.history.Modification[0];
        return (com.sydalia.javaperf.upgrade.xml.history.Modification[]) this._modificationList
                .toArray(array);
    }

    /**
     * Method getModificationCount.
     * 
     * @return int
     */
    public int getModificationCount() {
        return this._modificationList.size();
    }

    /**
     * Method isValid.
     * 
     * @return boolean
     */
    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateModification.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateModification() {
        // The iterator is over the live list, so remove through it takes effect without any
        // property event.
        return this._modificationList.iterator();
    }

    /**
     * Method marshal.
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any
     *             SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     */
    public void marshal(java.io.Writer out)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     * @throws java.io.IOException
     *             if an IOException occurs during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any
     *             SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler)
            throws java.io.IOException, org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners.
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(String fieldName,
            Object oldValue, Object newValue) {
        if (this.propertyChangeSupport == null)
            return;
        this.propertyChangeSupport.firePropertyChange(fieldName, oldValue,
                newValue);
    }

    /**
     * Method removeAllModification.
     */
    public void removeAllModification() {
        this._modificationList.clear();
        // Fires even when the list was already empty, because old is null and never equals the
        // list.
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
    }

    /**
     * Method removeModification.
     * 
     * @param vModification
     * @return boolean
     */
    public boolean removeModification(
            com.sydalia.javaperf.upgrade.xml.history.Modification vModification) {
        // Removes the first element that equals vModification; Modification does not override
        // equals here, so that means the same instance.
        boolean removed = _modificationList.remove(vModification);
        // The event fires even when nothing was removed.
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
        return removed;
    }

    /**
     * Method removeModificationAt.
     * 
     * @param index
     * @return Modification
     */
    public com.sydalia.javaperf.upgrade.xml.history.Modification removeModificationAt(
            int index) {
        // An index outside the list makes ArrayList throw IndexOutOfBoundsException before any
        // event fires.
        java.lang.Object obj = this._modificationList.remove(index);
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
        return (com.sydalia.javaperf.upgrade.xml.history.Modification) obj;
    }

    /**
     * Method removePropertyChangeListener.
     * 
     * @param pcl
     * @return boolean
     */
    public boolean removePropertyChangeListener(
            java.beans.PropertyChangeListener pcl) {
        if (this.propertyChangeSupport == null)
            return false;
        this.propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;

    }

    /**
     * Method setModification.
     * 
     * @param index
     * @param vModification
     * @throws java.lang.IndexOutOfBoundsException
     *             if the index given is outside the bounds of
     *             the collection
     */
    public void setModification(
            int index,
            com.sydalia.javaperf.upgrade.xml.history.Modification vModification)
            throws java.lang.IndexOutOfBoundsException {
        // check bounds for index
        if (index < 0 || index >= this._modificationList.size()) {
            // Unlike the add by index, set cannot grow the list, so an index equal to the size is
            // rejected.
            throw new IndexOutOfBoundsException("setModification: Index value '"
                    + index + "' not in range [0.."
                    + (this._modificationList.size() - 1) + "]");
        }

        this._modificationList.set(index, vModification);
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
    }

    /**
     * Method setModification.
     * 
     * @param vModificationArray
     */
    public void setModification(
            com.sydalia.javaperf.upgrade.xml.history.Modification[] vModificationArray) {
        // -- copy array
        _modificationList.clear();

        // A null array throws NullPointerException here, after the clear above, so the old
        // contents are lost anyway.
        for (int i = 0; i < vModificationArray.length; i++) {
            // Elements are copied one by one, so later changes to the array do not reach the list;
            // null elements are kept.
            this._modificationList.add(vModificationArray[i]);
        }

        // One event for the whole replacement, not one per element.
        this.notifyPropertyChangeListeners("modificationList", null,
                this._modificationList);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any
     *             SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     * @return the unmarshaled
     *         com.sydalia.javaperf.upgrade.xml.history.UpgradeHistory
     */
    public static com.sydalia.javaperf.upgrade.xml.history.UpgradeHistory unmarshal(
            java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (com.sydalia.javaperf.upgrade.xml.history.UpgradeHistory) Unmarshaller
                .unmarshal(
                        com.sydalia.javaperf.upgrade.xml.history.UpgradeHistory.class, reader);
    }

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }
}
