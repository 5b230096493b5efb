package com.sydalia.javaperf.instrument.conf;

/**
 * Logger and invocation type for conditional logging on the caller side.
 */
public class CallerSideConfig implements java.io.Serializable {

    private LoggerConfig _loggerConfig;

    private String _invocationType;

    public CallerSideConfig() {
        super();
    }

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

    public static CallerSideConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (CallerSideConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(CallerSideConfig.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        new org.exolab.castor.xml.Validator().validate(this);
    }
}
