package com.sydalia.javaperf.instrument.conf;

/**
 * Logger and invocation type for conditional logging on the caller side.
 */
public class CallerSideConfig extends ConditionalSideConfig {

    public static CallerSideConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Binds against this class, so the object returned is a CallerSideConfig.
        return (CallerSideConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(CallerSideConfig.class, reader);
    }
}
