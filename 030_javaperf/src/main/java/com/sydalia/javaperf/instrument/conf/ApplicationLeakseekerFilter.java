package com.sydalia.javaperf.instrument.conf;

/**
 * Same content as LeakseekerRules, bound as its own XML type so Castor maps it under this name.
 */
public class ApplicationLeakseekerFilter extends LeakseekerRules {

    /**
     * Returns the parent type, but the object built is an ApplicationLeakseekerFilter.
     */
    public static LeakseekerRules unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Binds against the subclass, so the result can be cast back to
        // ApplicationLeakseekerFilter.
        return (LeakseekerRules) org.exolab.castor.xml.Unmarshaller.unmarshal(ApplicationLeakseekerFilter.class, reader);
    }
}
