package com.sydalia.javaperf.instrument.conf;

/**
 * Exclude filter: the classes it matches collect no exception events, even when the include filter
 * matches them.
 */
public class ExceptionseekerExcludeFilter extends ExceptionseekerRule {

    /**
     * Returns the parent type, but the object built is an ExceptionseekerExcludeFilter.
     */
    public static ExceptionseekerRule unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor builds the class named by the literal, and the return type is only the parent
        // rule.
        return (ExceptionseekerRule) org.exolab.castor.xml.Unmarshaller.unmarshal(ExceptionseekerExcludeFilter.class, reader);
    }
}
