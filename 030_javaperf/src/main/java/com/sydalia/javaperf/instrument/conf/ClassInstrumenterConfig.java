package com.sydalia.javaperf.instrument.conf;

/**
 * A class instrumenter to load, with the properties set on it.
 */
public class ClassInstrumenterConfig extends LoadedClassConfig {

    /**
     * Castor builds the object from the reader, and a parse or schema failure arrives as one of
     * the two declared exceptions.
     */
    public static ClassInstrumenterConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (ClassInstrumenterConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(ClassInstrumenterConfig.class, reader);
    }
}
