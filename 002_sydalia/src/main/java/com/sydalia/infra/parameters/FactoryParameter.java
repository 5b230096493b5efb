/*
 * Builds a Parameter from a JDOM element. Elements that carry both a flat value and nested
 * parameter children are rejected; otherwise a ComplexParameter is chosen when
 * ComplexParameter.isComplex accepts the element.
 */
package com.sydalia.infra.parameters;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class FactoryParameter {
    public Parameter produce(Element xml) throws PssInternalException {
        verifyNotAmbiguous(xml);
        if(ComplexParameter.isComplex(xml)) return new ComplexParameter(xml,false);
        else return new Parameter(xml);
    }

    private void verifyNotAmbiguous(Element xml) throws PssInternalException {
        String value = ComplexParameter.getFlatValue(xml);
        boolean hasSubParameters = !xml.getChildren("parameter").isEmpty();
        // An element with both a value and a nested parameter child has two possible readings, so
        // it is refused, with the XML printed into the message.
        if(value!=null && hasSubParameters) {
            throw new InfraException(null,"Ambiguous parameter format, cannot have both value and sub parameters : \n\n"+new XmlPrinter(xml).toString());
        }
    }
}
