/*
 * Abstract base holding the logger configuration and invocation type shared by the caller-side and
 * callee-side subclasses. marshal and validate hand the runtime subclass instance to Castor.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Logger and invocation type for conditional logging on one side of a call.
 */
public abstract class ConditionalSideConfig implements java.io.Serializable {

    private LoggerConfig _loggerConfig;

    /**
     * Null until set; the setter stores any string, null included, without checks.
     */
    private String _invocationType;

    public LoggerConfig getLoggerConfig() {
        return this._loggerConfig;
    }

    public void setLoggerConfig(final LoggerConfig loggerConfig) {
        this._loggerConfig = loggerConfig;
    }

    public String getInvocationType() {
        return this._invocationType;
    }

    public void setInvocationType(final String invocationType) {
        this._invocationType = invocationType;
    }

    public void marshal(final java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
