/*
 * Retriever exception for errors in query request XML; toMessage appends the given element,
 * pretty-printed with JDOM, to the message text.
 */
package com.sydalia.shared.retriever;

import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/** 
 * Exception for errors found in the XML of a query request.
 *
 */
public class RetrieverXMLException extends RetrieverException {
	
    public RetrieverXMLException(String message) {
        super(message);
    }

    public RetrieverXMLException(String message,Throwable cause) {
        super(message,cause);
    }
    
    public static String toMessage( String message, Element element) {
    	StringWriter sw = new StringWriter();
    	try {
    		
    		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
    		// If writing the element fails, the catch returns only the plain message, without the
    		// element.
    		outputter.output(element,sw);
    		return new String(message + " in element :\n" + sw.toString());
    	}catch (Exception e) {
    		return message;
    	}
    }
}
