package com.sydalia.javaperf.instrument.conf;

/**
 * Same fields as ExceptionseekerRules, bound as a separate XML type so Castor maps it under its
 * own name.
 */
public class ContainerExceptionseekerFilter extends ExceptionseekerRules {

    /**
     * Returns the parent type, but the object built is a ContainerExceptionseekerFilter.
     */
    public static ExceptionseekerRules unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The class literal decides which type Castor creates, and the cast only widens the result
        // to the parent.
        return (ExceptionseekerRules) org.exolab.castor.xml.Unmarshaller.unmarshal(ContainerExceptionseekerFilter.class, reader);
    }
}
