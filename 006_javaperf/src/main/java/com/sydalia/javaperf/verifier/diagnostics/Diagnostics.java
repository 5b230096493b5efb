package com.sydalia.javaperf.verifier.diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;

/**
 * Diagnostics can be thought of as a "database" of possible problem cases that
 * can result from running verifiers. Each case uses a separate
 * DiagnosticElement. Each such element is kept in memory, keyed by its
 * diagnostic code.
 * 
 * @see DiagnosticElement
 */

public class Diagnostics
{

    /**
     * Instantiates Diagnostics with a DOM document, loading each
     * DiagnosticElement into memory. This document must be as per the
     * diagnostics DTD for the system to work correctly.
     * 
     * @see DiagnosticElement
     */

    public Diagnostics(Document diagnosticsDoc)
    {
        // Converts the W3C DOM document to a JDOM tree so elements can be read by name.
        rootElement = new DOMBuilder().build(diagnosticsDoc).getRootElement();
        init();
    }

    private void init()
    {
        if (rootElement != null)
        {
            Iterator iter = rootElement.getChildren("diagnostic").iterator();
            // The map is only created when a root exists; otherwise matches() and
            // getDiagnosticElement() would see a null map.
            diagnosticElements = new HashMap();
            while (iter != null && iter.hasNext())
            {
                Element de = (Element)iter.next();
                DiagnosticElement diagnosticElement = new DiagnosticElement(de);
                // Keyed by the "code" attribute, so a later diagnostic with the same code replaces
                // an earlier one, and one without a code is stored under null.
                diagnosticElements.put(diagnosticElement.getCode(), diagnosticElement);
            }
        }
    }

    /**
     * Returns an ArrayList of DiagnosticElements that match the supplied
     * error codes, if any. If no such match exists, an empty ArrayList is
     * returned.
     * 
     * @see DiagnosticElement
     */

    public ArrayList matches(ArrayList errorCodes)
    {
        ArrayList candidates = new ArrayList();
        // Iterates HashMap values, so the order of returned candidates is not defined.
        Iterator iter = diagnosticElements.values().iterator();
        while (iter != null && iter.hasNext())
        {
            DiagnosticElement diag = (DiagnosticElement)iter.next();
            if (diag.matches(errorCodes))
            {
                candidates.add(diag);
            }
        }
        return candidates;
    }

    /**
     * Returns an instance of DiagnosticElement, given a specific diagnostics
     * code if it exists, otherwise returns null.
     * 
     * @see DiagnosticElement
     */

    public DiagnosticElement getDiagnosticElement(String diagCode)
    {
        DiagnosticElement candidate = null;
        candidate = (DiagnosticElement)diagnosticElements.get(diagCode);
        return candidate;
    }

    private Element rootElement;
    private HashMap diagnosticElements;
}
