/*
 * Plain holder of a collector's host, port and status as strings, plus its status details and JVMs
 * as nested objects. The static unmarshal method builds one from XML through Castor's
 * Unmarshaller.
 */
package com.sydalia.javaperf.xml.objects;

import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Collector: the collector element, with its status details and its JVMs.
 */
public class Collector implements java.io.Serializable {

    private String _host;
    /**
     * The port is kept as the text that was read and is never parsed to a number here.
     */
    private String _port;
    private String _status;
    /**
     * This field and the JVMs field stay null until set; no nested object is created by default.
     */
    private StatusDetails _statusDetails;
    private Jvms _jvms;

    public String getHost() {
        return this._host;
    }

    public void setHost(String host) {
        this._host = host;
    }

    public String getPort() {
        return this._port;
    }

    public void setPort(String port) {
        this._port = port;
    }

    public String getStatus() {
        return this._status;
    }

    public void setStatus(String status) {
        this._status = status;
    }

    public StatusDetails getStatusDetails() {
        return this._statusDetails;
    }

    public void setStatusDetails(StatusDetails statusDetails) {
        this._statusDetails = statusDetails;
    }

    public Jvms getJvms() {
        return this._jvms;
    }

    public void setJvms(Jvms jvms) {
        this._jvms = jvms;
    }

    public static Collector unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Castor's static Unmarshaller returns Object, and the cast holds because this class is
        // passed in. Malformed XML raises MarshalException, and content that fails validation
        // raises ValidationException.
        return (Collector) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.Collector.class, reader);
    } // -- com.sydalia.javaperf.xml.objects.Collector unmarshal(java.io.Reader)
}
