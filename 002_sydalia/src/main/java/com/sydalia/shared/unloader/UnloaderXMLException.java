package com.sydalia.shared.unloader;

import java.io.StringWriter;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Exception and utils class to represent XML related unloader exceptions.
 */

public class UnloaderXMLException extends UnloaderException{

    /**
     * Constructor.
     */
    public UnloaderXMLException(String message){
        super(message);
    }

    /**
     * Constructor.
     */
    public UnloaderXMLException(String message, Throwable t){
        super(message, t);
    }

    /**
     * Returns a string representation of the exception.
     * message - the message to be printed
     * element - the element caused the exception
     */
    public static String toMessage(String message, Element element){
    
        StringWriter sw = new StringWriter();
        try{
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            outputter.output(element, sw);
            // The pretty-printed element follows the message on a new line. Any serialization
            // failure falls back to the bare message so the exception can still be built.
            return new String(new StringBuffer().append(message).append(" in element :\n").
                append(sw.toString()).toString());
        } catch (Exception e){
            return message;
        }
    }    
}
