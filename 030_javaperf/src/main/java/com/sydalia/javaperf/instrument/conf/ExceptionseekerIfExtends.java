package com.sydalia.javaperf.instrument.conf;

/**
 * This class matches classes based on the class they extend.
 */
public class ExceptionseekerIfExtends extends ExceptionseekerRuleConditional {

    /**
     * Returns the parent type, but the object built is an ExceptionseekerIfExtends.
     */
    public static ExceptionseekerRuleConditional unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor instantiates the class given here, and the cast only widens it to the parent
        // type.
        return (ExceptionseekerRuleConditional) org.exolab.castor.xml.Unmarshaller.unmarshal(ExceptionseekerIfExtends.class, reader);
    }
}
