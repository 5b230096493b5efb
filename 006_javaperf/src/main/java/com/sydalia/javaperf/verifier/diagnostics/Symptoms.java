package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * A set of symptoms that must match up completely, with the current
 * diagnostics "context" for the outcome defined in the individual
 * DiagnosticElement instance concerned to be eligible. In a Rules Engine
 * context, an OR operation is performed between sets of symptoms in a
 * DiagnosticElement.
 * 
 * @see DiagnosticElement
 * @see Symptom
 */

public class Symptoms
{

    /**
     * Symptoms is instantiated with a DOM element containing individual
     * <symptom> elements, each containing an errorId as an attribute,
     * plus an optional boolean attribute "not".
     * 
     * @see DiagnosticElement
     */

    public Symptoms(Element symptomsElement)
    {
        this.symptomsElement = symptomsElement;
        init();
    }

    private void init()
    {
        if (symptomsElement != null)
        {
            List list = symptomsElement.getChildren("symptom");
            if (list != null)
            {
                // The list keeps the order of the "symptom" elements in the document.
                symptoms = new ArrayList(list.size());
                for (int i = 0; i < list.size(); i++)
                {
                    Element eSymptom = (Element)list.get(i);
                    Symptom symptom = createSymptom(eSymptom);
                    symptoms.add(symptom);
                }
            }
        }
    }

    /**
     * Every symptom is currently a DefaultSymptom; this is the single place where the kind is
     * chosen.
     */
    private Symptom createSymptom(Element eSymptom)
    {
        return new DefaultSymptom(eSymptom);
    }

    /**
     * matches() maps to an AND operation between this object's individual
     * Symptom - s.
     * 
     * @see Symptom
     */

    public boolean matches(ArrayList errorCodes)
    {
        Iterator iter = symptoms.iterator();
        while (iter != null && iter.hasNext())
        {
            Symptom symptom = (Symptom)iter.next();
            boolean found = symptom.matches(errorCodes);
            // A symptom passes when found differs from not, so a negated symptom passes only when
            // its code is absent; any failure fails the whole set.
            if (!(found ^ symptom.not()))
            {
                return false;
            }
        }
        // An empty set matches any error codes, including none.
        return true;
    }

    /**
     * dump() can be used to get a human readable representation of the
     * Symptoms; used typically by the DiagnosticElement class.
     * 
     * @see DiagnosticElement
     */

    public String dump()
    {
        StringBuffer buffer = new StringBuffer();
        Iterator iter = symptoms.iterator();
        buffer.append("\t[Symptom(s)]").append(lineSeparator);
        while (iter != null && iter.hasNext())
        {
            Symptom s = (Symptom)iter.next();
            buffer.append("\t\t").append(s.dump());
        }
        return buffer.toString();
    }

    private String lineSeparator = BootstrapProperties.getInstance().getProperty("line.separator");
    private ArrayList symptoms;
    private Element symptomsElement;
}
