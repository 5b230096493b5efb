package com.sydalia.javaperf.instrument.conf;

/**
 * Logger and invocation type for conditional logging on the callee side.
 */
public class CalleeSideConfig extends ConditionalSideConfig {

    public static CalleeSideConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Binds against this class, so the object returned is a CalleeSideConfig.
        return (CalleeSideConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(CalleeSideConfig.class, reader);
    }
}
