/*
 * Holds an ordered list of parameter type names as strings, with list-style accessors, and
 * converts to and from XML through Castor.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Parameter types of a method, one "param" element each.
 */
public class Params implements java.io.Serializable {

    /**
     * Starts empty, not null, so getParamCount is 0 and getParam() returns a zero-length array for
     * a fresh object.
     */
    private java.util.List _paramList = new java.util.ArrayList();

    public Params() {
        super();
    }

    public void addParam(final String vParam) {
        this._paramList.add(vParam);
    }

    public java.util.Enumeration enumerateParam() {
        // The enumeration walks the live list; changing the list while it is in use makes it fail
        // with ConcurrentModificationException.
        return java.util.Collections.enumeration(this._paramList);
    }

    public String getParam(final int index) throws IndexOutOfBoundsException {
        // Throws IndexOutOfBoundsException when the index is negative or not below
        // getParamCount().
        return (String) this._paramList.get(index);
    }

    public String[] getParam() {
        // A new array on each call; writing into it does not change the list.
        return (String[]) this._paramList.toArray(new String[0]);
    }

    public int getParamCount() {
        return this._paramList.size();
    }

    public void removeAllParam() {
        this._paramList.clear();
    }

    public void setParam(final String[] vParamArray) {
        // Clears before adding, so the array replaces every earlier parameter and keeps its order.
        this._paramList.clear();
        this._paramList.addAll(java.util.Arrays.asList(vParamArray));
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static Params unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor unmarshals against Params.class, so the cast holds; unreadable or mismatching XML
        // comes out as MarshalException or ValidationException.
        return (Params) org.exolab.castor.xml.Unmarshaller.unmarshal(Params.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
