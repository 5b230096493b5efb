package com.sydalia.javaperf.instrument.conf;

/**
 * EJB classes to instrument and the logger their calls go to.
 */
public class EjbConfig extends InstrumentedClassesConfig {

    /**
     * The result is an EjbConfig, and all its fields and accessors come from
     * InstrumentedClassesConfig.
     */
    public static EjbConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (EjbConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(EjbConfig.class, reader);
    }
}
