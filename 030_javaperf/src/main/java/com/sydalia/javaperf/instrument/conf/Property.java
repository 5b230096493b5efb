/*
 * A name and a value, both strings and both null until set, that Castor marshals, unmarshals and
 * validates as one XML element.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * A name and value set on a planner or class instrumenter.
 */
public class Property implements java.io.Serializable {

    private String _name;

    private String _value;

    public Property() {
        super();
    }

    public String getName() {
        return this._name;
    }

    public void setName(final String name) {
        this._name = name;
    }

    public String getValue() {
        return this._value;
    }

    public void setValue(final String value) {
        this._value = value;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static Property unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Reads against Property.class, so the cast holds; bad XML surfaces as MarshalException or
        // ValidationException.
        return (Property) org.exolab.castor.xml.Unmarshaller.unmarshal(Property.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
