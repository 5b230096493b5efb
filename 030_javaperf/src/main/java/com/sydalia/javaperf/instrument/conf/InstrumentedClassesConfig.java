/*
 * Holds the client type, logger configuration and class list that each concrete instrumented-class
 * configuration inherits, and writes or checks the whole object through Castor's XML marshaller
 * and validator.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Classes to instrument and the logger their calls go to: what the custom, EJB and servlet
 * configurations share.
 */
public abstract class InstrumentedClassesConfig implements java.io.Serializable {

    /**
     * Starts as "CONFIGURATION" until a setter or unmarshalling replaces it; the logger and class
     * fields start null.
     */
    private String _clientType = "CONFIGURATION";

    private LoggerConfig _loggerConfig;

    private JavaClasses _javaClasses;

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

    public JavaClasses getJavaClasses() {
        return this._javaClasses;
    }

    public void setJavaClasses(final JavaClasses javaClasses) {
        this._javaClasses = javaClasses;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Passes this, so Castor maps the runtime subclass, not this abstract type.
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
