/*
 * Describes a set of Java classes whose methods' outgoing calls are instrumented, bound to XML by
 * Castor. marshal writes it out, unmarshal reads it back, and validate checks it against its
 * Castor descriptor.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * All calls made from the methods of these classes are instrumented.
 */
public class AllCallsFromMethod implements java.io.Serializable {

    /**
     * Starts as "CONFIGURATION" and keeps that value unless the XML or setClientType gives
     * another.
     */
    private String _clientType = "CONFIGURATION";

    private JavaClasses _javaClasses;

    public AllCallsFromMethod() {
        super();
    }

    public String getClientType() {
        return this._clientType;
    }

    public void setClientType(final String clientType) {
        this._clientType = clientType;
    }

    public JavaClasses getJavaClasses() {
        return this._javaClasses;
    }

    public void setJavaClasses(final JavaClasses javaClasses) {
        this._javaClasses = javaClasses;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Writes this object as XML to out. A failure to marshal or to validate surfaces as the
        // declared Castor exception.
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static AllCallsFromMethod unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (AllCallsFromMethod) org.exolab.castor.xml.Unmarshaller.unmarshal(AllCallsFromMethod.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
