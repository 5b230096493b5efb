package com.sydalia.javaperf.instrument.conf;

/**
 * A constructor to instrument, with the same settings as a method; bound to the "constructor" element.
 */
public class Constructor extends Method implements java.io.Serializable {

    public Constructor() {
        super();
    }

    /**
     * Declared to return Method, but the object built is a Constructor.
     */
    public static Method unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (Method) org.exolab.castor.xml.Unmarshaller.unmarshal(Constructor.class, reader);
    }
}
