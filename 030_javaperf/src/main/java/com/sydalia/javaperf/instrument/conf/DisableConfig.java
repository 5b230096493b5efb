package com.sydalia.javaperf.instrument.conf;

/**
 * Class DisableConfig: the classes and calls whose instrumentation is switched off, with the same
 * content as {@link IgnoreConfig}.
 */
public class DisableConfig extends IgnoreConfig {

    /**
     * Adds no state, so every field and accessor comes from IgnoreConfig.
     */
    public DisableConfig() {
        super();
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return DisableConfig
     */
    public static com.sydalia.javaperf.instrument.conf.DisableConfig unmarshal(final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The class literal decides which type Castor instantiates, and the cast only matches it.
        return (com.sydalia.javaperf.instrument.conf.DisableConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.DisableConfig.class, reader);
    }
}
