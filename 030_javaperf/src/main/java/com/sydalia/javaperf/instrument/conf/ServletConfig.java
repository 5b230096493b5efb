package com.sydalia.javaperf.instrument.conf;

/**
 * Servlet classes to instrument and the logger their calls go to.
 */
public class ServletConfig extends InstrumentedClassesConfig {

    /**
     * Builds a ServletConfig from the XML on the reader; malformed input raises MarshalException.
     */
    public static ServletConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (ServletConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(ServletConfig.class, reader);
    }
}
