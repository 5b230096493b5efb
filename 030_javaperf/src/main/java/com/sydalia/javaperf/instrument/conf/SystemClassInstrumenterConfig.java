package com.sydalia.javaperf.instrument.conf;

/**
 * A system class instrumenter to load, with the properties set on it.
 */
public class SystemClassInstrumenterConfig extends LoadedClassConfig {

    /**
     * Builds a SystemClassInstrumenterConfig from the XML on the reader; malformed input raises
     * MarshalException.
     */
    public static SystemClassInstrumenterConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (SystemClassInstrumenterConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(SystemClassInstrumenterConfig.class, reader);
    }
}
