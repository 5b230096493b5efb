package com.sydalia.javaperf.instrument.conf;

/**
 * The method whose argument is captured, with the same settings as a method; bound to the
 * "capture-method" element.
 */
public class CaptureMethod extends Method implements java.io.Serializable {

    public CaptureMethod() {
        super();
    }

    /**
     * Declared to return Method, but the object Castor builds is a CaptureMethod, so a cast
     * reaches the subclass.
     */
    public static Method unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (Method) org.exolab.castor.xml.Unmarshaller.unmarshal(CaptureMethod.class, reader);
    }
}
