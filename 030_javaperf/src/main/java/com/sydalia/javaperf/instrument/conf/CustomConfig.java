package com.sydalia.javaperf.instrument.conf;

/**
 * User chosen classes to instrument and the logger their calls go to.
 */
public class CustomConfig extends InstrumentedClassesConfig {

    /**
     * The result is a CustomConfig, and its clientType keeps the CONFIGURATION default unless a
     * setter changes it.
     */
    public static CustomConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (CustomConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(CustomConfig.class, reader);
    }
}
