/*
 * Keeps a class name and an ordered, mutable list of Property entries, with list-style accessors
 * over that list and Castor marshalling and validation of the whole object.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * A class to load by name, with the properties set on it: what planner and class instrumenter
 * configurations share.
 */
public abstract class LoadedClassConfig implements java.io.Serializable {

    private String _className;

    /**
     * Keeps entries in insertion order and starts empty rather than null, so a fresh object
     * reports a property count of 0.
     */
    private java.util.List _propertyList = new java.util.ArrayList();

    public String getClassName() {
        return this._className;
    }

    public void setClassName(final String className) {
        this._className = className;
    }

    public void addProperty(final Property vProperty) {
        this._propertyList.add(vProperty);
    }

    public java.util.Enumeration enumerateProperty() {
        // The enumeration walks the live list, so adding or removing entries while it is in use
        // makes it fail with ConcurrentModificationException.
        return java.util.Collections.enumeration(this._propertyList);
    }

    public Property getProperty(final int index) throws IndexOutOfBoundsException {
        // Throws IndexOutOfBoundsException for an index below 0, or equal to or above
        // getPropertyCount().
        return (Property) this._propertyList.get(index);
    }

    public Property[] getProperty() {
        // Each call builds a new array, so changing the array leaves the list alone, though the
        // Property objects are the same ones.
        return (Property[]) this._propertyList.toArray(new Property[0]);
    }

    public int getPropertyCount() {
        return this._propertyList.size();
    }

    public void removeAllProperty() {
        this._propertyList.clear();
    }

    public void setProperty(final Property[] vPropertyArray) {
        // Clearing first makes this a replace, not an append: after setProperty of two entries the
        // count is 2, whatever it was before.
        this._propertyList.clear();
        this._propertyList.addAll(java.util.Arrays.asList(vPropertyArray));
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
