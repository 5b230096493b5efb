package com.sydalia.javaperf.instrument.conf;

/**
 * Same content as SurveyRules, bound as its own XML type so Castor maps it under this name.
 */
public class BootstrapSurveyFilter extends SurveyRules {

    /**
     * Returns the parent type, but the object built is a BootstrapSurveyFilter.
     */
    public static SurveyRules unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Binds against the subclass, so the result can be cast to BootstrapSurveyFilter.
        return (SurveyRules) org.exolab.castor.xml.Unmarshaller.unmarshal(BootstrapSurveyFilter.class, reader);
    }
}
