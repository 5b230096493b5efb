/*
 * Holds one Castor-bound configuration entry: a client type string, an optional logger
 * configuration and an ordered list of invocation relationships. Callers fill the list with the
 * add method or replace it with the array setter. They read it back by index, as an array, as an
 * Enumeration or by count. marshal and unmarshal move the object to and from XML through Castor,
 * and validate checks it against the Castor descriptors.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Calls from a class's methods to the named invoked methods are instrumented.
 */
public class CallsFromMethodToMethod implements java.io.Serializable {

    /**
     * Every new instance starts with "CONFIGURATION"; setClientType may replace it with any value,
     * null included.
     */
    private String _clientType = "CONFIGURATION";

    private LoggerConfig _loggerConfig;

    /**
     * Keeps insertion order and accepts duplicates, since neither add nor addAll checks what it
     * receives.
     */
    private java.util.List _invocationRelationshipList = new java.util.ArrayList();

    public CallsFromMethodToMethod() {
        super();
    }

    public String getClientType() {
        return this._clientType;
    }

    public void setClientType(final String clientType) {
        this._clientType = clientType;
    }

    public LoggerConfig getLoggerConfig() {
        return this._loggerConfig;
    }

    public void setLoggerConfig(final LoggerConfig loggerConfig) {
        this._loggerConfig = loggerConfig;
    }

    public void addInvocationRelationship(final InvocationRelationship vInvocationRelationship) {
        this._invocationRelationshipList.add(vInvocationRelationship);
    }

    public java.util.Enumeration enumerateInvocationRelationship() {
        return java.util.Collections.enumeration(this._invocationRelationshipList);
    }

    /**
     * Throws IndexOutOfBoundsException when index is negative or not below
     * getInvocationRelationshipCount().
     */
    public InvocationRelationship getInvocationRelationship(final int index) throws IndexOutOfBoundsException {
        return (InvocationRelationship) this._invocationRelationshipList.get(index);
    }

    /**
     * Builds a new array on each call, so editing it leaves the list unchanged; an empty list
     * gives a zero-length array.
     */
    public InvocationRelationship[] getInvocationRelationship() {
        return (InvocationRelationship[]) this._invocationRelationshipList.toArray(new InvocationRelationship[0]);
    }

    public int getInvocationRelationshipCount() {
        return this._invocationRelationshipList.size();
    }

    public void removeAllInvocationRelationship() {
        this._invocationRelationshipList.clear();
    }

    /**
     * Replaces rather than appends: passing {a, b} to a list holding {c} leaves {a, b}.
     */
    public void setInvocationRelationship(final InvocationRelationship[] vInvocationRelationshipArray) {
        this._invocationRelationshipList.clear();
        this._invocationRelationshipList.addAll(java.util.Arrays.asList(vInvocationRelationshipArray));
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public static CallsFromMethodToMethod unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (CallsFromMethodToMethod) org.exolab.castor.xml.Unmarshaller.unmarshal(CallsFromMethodToMethod.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
