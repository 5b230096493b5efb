package com.sydalia.javaperf.instrument.conf;

/**
 * A planner class to load, with the properties set on it.
 */
public class PlannerConfig extends LoadedClassConfig {

    /**
     * Builds a PlannerConfig from the XML on the reader; malformed input raises MarshalException.
     */
    public static PlannerConfig unmarshal(final java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        return (PlannerConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(PlannerConfig.class, reader);
    }
}
