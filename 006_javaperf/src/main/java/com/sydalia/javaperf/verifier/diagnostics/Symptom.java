package com.sydalia.javaperf.verifier.diagnostics;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Represents a single diagnostic condition. Each of the objects represents a
 * single condition that must occur, or not occur, in conjunction with any
 * others represented in a "symptoms collection" i.e. an instance of
 * Symptoms Each symptom can be identified with an error Id, which must exist in
 * the Errors instance that is to be used by an engine. Each error id is uniquely
 * listed and has a message associated with it.
 * 
 * @see Symptoms
 * @see Errors
 */

public abstract class Symptom
{

    public Symptom(Element symptomElement)
    {
        this.symptomElement = symptomElement;
        init();
    }

    /**
     * Returns the result of taking this Symptom, in conjunction with any others
     * in a collection of Symptoms, for a particular diagnostics context.
     * 
     * @see Symptoms
     */

    public abstract boolean matches(ArrayList errorCodes);

    /**
     * Indicates whether this symptom is to be "negated" in calculating the
     * ultimate diagnostics using rules.
     * 
     */

    public boolean not()
    {
        // True only when the "not" attribute is exactly "true"; any other value or none means
        // false.
        return not;
    }

    /**
     * Returns this symptom's errorId, which is unique to every error in the
     * system.
     * 
     */

    public String getErrorId()
    {
        return errorId;
    }

    /**
     * Called from the constructor, so a subclass override runs before the subclass's own fields
     * are initialised.
     */
    protected void init()
    {
        if (symptomElement != null)
        {
            // A missing "errorid" leaves the id null, which matches only if null is among the
            // error codes.
            errorId = symptomElement.getAttributeValue("errorid");
            not = ("true".equals(symptomElement.getAttributeValue("not"))) ? true : false;
        }
    }

    protected String dump()
    {
        StringBuffer buffer = new StringBuffer();
        if (not)
        {
            buffer.append("NOT ");
        }
        buffer.append(errorId).append(lineSeparator);
        return buffer.toString();
    }

    protected Element symptomElement;
    protected String errorId;
    protected boolean not;
    protected String lineSeparator = BootstrapProperties.getInstance().getProperty("line.separator");
}
