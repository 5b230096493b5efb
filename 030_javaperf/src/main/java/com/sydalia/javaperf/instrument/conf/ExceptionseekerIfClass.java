package com.sydalia.javaperf.instrument.conf;

/**
 * This class matches classes based on their fully qualified class name.
 */
public class ExceptionseekerIfClass extends ExceptionseekerRuleConditional {

    /**
     * Returns the parent type, but the object built is an ExceptionseekerIfClass.
     */
    public static ExceptionseekerRuleConditional unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // The class literal picks what Castor creates, and the result is widened to the
        // conditional parent.
        return (ExceptionseekerRuleConditional) org.exolab.castor.xml.Unmarshaller.unmarshal(ExceptionseekerIfClass.class, reader);
    }
}
