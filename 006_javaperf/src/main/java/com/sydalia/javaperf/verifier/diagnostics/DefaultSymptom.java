package com.sydalia.javaperf.verifier.diagnostics;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * DefaultSymptom provides a default implementation for Symptom. Most symptoms
 * are based on simple matching of an appropriate errorid.
 */

public class DefaultSymptom extends Symptom
{

    /**
     * Constructs an instance of DefaultSymptom
     *
     * @param symptomElement
     *             the DOM <code>Element</code> for a particular symptom.
     *             Ensure that this is as per the diagnostics DTD.
     * @see Symptom
     */

    public DefaultSymptom(Element symptomElement)
    {
        super(symptomElement);
    }

    /**
     * A symptom matches when its error id is among the collected codes; negation is applied by
     * Symptoms, not here.
     */
    public boolean matches(ArrayList errorCodes)
    {
        return (errorCodes.contains(getErrorId()));
    }

}
