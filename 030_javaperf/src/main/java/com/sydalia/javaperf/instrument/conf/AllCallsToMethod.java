/*
 * Holds the methods whose calls are instrumented at each caller, as a Castor-bound XML element.
 * marshal, unmarshal and validate all work through Castor's static Marshaller, Unmarshaller and
 * Validator.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Calls to these methods are instrumented at each caller.
 */
public class AllCallsToMethod implements java.io.Serializable {

    /**
     * Defaults to "CONFIGURATION" when neither the document nor a caller sets it.
     */
    private String _clientType = "CONFIGURATION";

    private Methods _methods;

    public AllCallsToMethod() {
        super();
    }

    public String getClientType() {
        return this._clientType;
    }

    public void setClientType(final String clientType) {
        this._clientType = clientType;
    }

    public Methods getMethods() {
        return this._methods;
    }

    public void setMethods(final Methods methods) {
        this._methods = methods;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static AllCallsToMethod unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Each call builds a new AllCallsToMethod from the reader's XML.
        return (AllCallsToMethod) org.exolab.castor.xml.Unmarshaller.unmarshal(AllCallsToMethod.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
