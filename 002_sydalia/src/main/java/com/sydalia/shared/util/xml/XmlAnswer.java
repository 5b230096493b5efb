package com.sydalia.shared.util.xml;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * An class for analyzing xml answers from the server.
 * This class is static only 
 */
public class XmlAnswer
{
	/**
	 * Check if an xml contains an error, if it does it generates and throws an XMLAnswerException error
	 * A typical xml answer data that was parsed by XMLBuilder will have the following format:
	 * <data>
	 * 		...
	 * 		<error>
	 * 			<code>50</code>
	 * 			<description>Server is full</description>
	 * 			<external-code>5</external-code>
	 * 			<external-description>Virtual memory is full</external-description>
	 * 		</error>
	 * </data>
	 * The code and external code are optional sub-elements of <error> , with 0 value(legal value)
	 * If there is no code supplied at all, we return and don't throw exceptions.
	 * @param element xml element that we are getting from xml data answer
	 * @see XMLAnswerException that includes all of the error parameters of this function
	 */
	public static void checkNoError(Element element) throws PssInternalException
	{
		checkNoError(element, "error");
	}
	
	/**
	 * similar to check error in the first level except that it
	 * also checks all first level elements that are rowset,
	 * uses  XmlAnswer.checkNoError.
	 * @param rootElement element representing the root node of the xml data.
	 * @see XmlAnswer.checkNoError
	 */
	public static void checkNoErrorAllRowsets(Element rootElement) throws PssInternalException
	{
		// Checks only the root and its direct rowset children; use checkNoErrorAllLevels for
		// deeper nesting.
		checkNoError(rootElement, "error");
		List rowsetElements = XmlUtility.getChildren(rootElement,"rowset");
		for (Iterator iter = rowsetElements.iterator(); iter.hasNext();) {
			Element rowsetElement = (Element) iter.next();
			checkNoError(rowsetElement, "error");
		}
	}
	
	/**
	 * check recursive of an error use error hirarchy
	 * @param element
	 * @throws PssInternalException
	 */
	public static void checkNoErrorAllLevels(Element element) throws PssInternalException
	{
		checkNoErrorAllLevels(element, "error");
	}

	/**
	 * Depth-first over every descendant; the first error found throws, and later siblings are not
	 * checked.
	 */
	public static void checkNoErrorAllLevels(Element element, String errorText) throws PssInternalException
	{
		checkNoError(element, errorText);
		
		Iterator childrenIterator = element.getChildren().iterator();
		
		while(childrenIterator.hasNext())
		{
			Element child = (Element)childrenIterator.next();
			
			checkNoErrorAllLevels(child, errorText);
		}
	}
	
	/**
	 * @param element
	 * @param errorText
	 * @throws PssInternalException
	 */
	public static void checkNoError(Element element, String errorText) throws PssInternalException
	{
		// The lookup always uses the "error" child; errorText is only used as a prefix of the
		// message.
		Element errorXml = element.getChild("error");
		if (errorXml == null) {
			if (!element.getName().equals("error")) {
				return;
			}
			else {
				// assuming that this "element" IS the error, rather than contains an error in
				// it as a child - in some answers the error is the actual root
				errorXml = element;
			}
		}
		
		String errorCode = errorXml.getChildText("code");
		
		//checking the data answer is not empty, of void type and error code is "0"
		if ((errorCode == null) || errorCode.equals("") || errorCode.equals("0"))
		{
			return;
		}
		
		String errorString = errorText;
		
		// An empty errorText adds no leading space.
		if (errorString.length() > 0)
		{
			errorString += " ";
		}

		/** we want to portray the external code and description in a separate line
		 *  Note that this message will also be reflected in the logs !!!!
		 */
		String externalCode = errorXml.getChildText("external-code");
		String parametersForLog = null;
		if (	(externalCode == null)
			 || externalCode.equals("")
			 || externalCode.equals("0") ) 
		{
			// A missing external code defaults to "0", so the Integer parsing below always gets a
			// number.
			externalCode = "0";
		  	
		}
		else
		{
			parametersForLog = "External code: "+externalCode;
			errorString += "\n" + parametersForLog;
		}
		
		String externalDescription = errorXml.getChildText("external-description");
		
		if (	(externalDescription != null)
			 && !externalDescription.equals("") )
		{
			String externalDestriptionString = "External description: "+externalDescription;
			errorString += "\n" + externalDestriptionString;
			if (parametersForLog == null)
			{
				parametersForLog = externalDestriptionString;
			}
			else
			{
				parametersForLog += "\n" + externalDestriptionString;
			}
		}
		
		// The error code follows the external lines directly; for example errorText "error", code
		// 50 with no external details gives "error 50: Server is full".
		errorString += errorCode;
		String description = errorXml.getChildText("description");
	
		if (!(   (description == null)
			  || description.equals("")	))
	     {
			errorString += (": " + ExceptionHandler.toMsgString(description));
		 }

		 // A non-numeric code or external code throws NumberFormatException here instead of
		 // XMLAnswerException.
		 XMLAnswerException exception = new XMLAnswerException(Integer.valueOf(errorCode).intValue(),Integer.valueOf(externalCode).intValue(),errorString);
		 if (parametersForLog != null)
		 {
		 	exception.addLogAdditionalParameter(parametersForLog);
		 }
		 		 
		 addParameters(exception, errorXml);
		 
		 setInternal(exception, errorXml);
		
		 throw exception;
	}
	
	private static void setInternal(XMLAnswerException e, Element errorXml) throws PssInternalException
	{
		Element internal = errorXml.getChild("internal");
		if (internal == null)
		{
			return;
		}
		
		// Each name and value under <internal> is copied onto the exception as internal data.
		Parameters parameters = ParametersXml.produce(internal, false);
	 	Iterator iter = parameters.getParameters().values().iterator();
	 	while (iter.hasNext())
	 	{
	 		Parameter parameter = (Parameter) iter.next();
	 		e.setInternalData(parameter.getName(), parameter.getValue());
	 	}
	 			 	
	}
	
	
	public static Parameters analyzeParameters(Element parametersXml) throws PssInternalException
	{
		Parameters parameters = new Parameters();
		
		// A null element yields an empty Parameters, so callers never have to check for null.
		if (parametersXml == null)
		{
			return parameters;
		}
		
		Iterator parametersIteator = parametersXml.getChildren("parameter").iterator();
		while (parametersIteator.hasNext())
		{
			Element parameter = (Element) parametersIteator.next();
			analyzeParameter(parameters, parameter);
		}
		
		return parameters;		
	}
	
	
	private static void analyzeParameter(Parameters parameters, Element parameterXml) throws PssInternalException
	{
		// The attribute form wins over the child element form; a parameter with neither name is
		// skipped.
		String name = parameterXml.getAttributeValue("name");
		if (name == null)
		{
			name = parameterXml.getChildText("name");
		}

		if (name == null)
		{
			return;
		}
		
		String value = parameterXml.getAttributeValue("value");
		if (value == null)
		{
			value = parameterXml.getChildText("value");
		}
		
		if (value == null)
		{
			// A missing value is stored as an empty string, not null.
			value = "";
		}
		
		parameters.setParameter(name, value);
	}
	
	private static void addParameters(PssInternalException e, Element errorXml) throws PssInternalException
	{
		Element parametersXml = errorXml.getChild("parameters");
		Parameters parameters = analyzeParameters(parametersXml);
		e.setParameters(parameters);
	}
	
	
	
	/*
	 * see comments in checkNoError.  Same lookup as checkNoError but
	 * returns the error code instead of throwing
	 */
	public static int getErrorCode(Element element) throws XMLAnswerException
	{
		Element errorXml = element.getChild("error");
		if (errorXml == null)
		{
			if (!element.getName().equals("error"))
			{
				return 0;
			}
			else
			{
				errorXml = element;
			}
		}
		
		Element errorCodeElement = errorXml.getChild("code");	
		if (	(errorCodeElement == null)
			 || (errorCodeElement.getText().equals("")))
		 {
			 // -1 separates "error present but no code" from 0, which means no error element at
			 // all.
			 return -1;
		 }
		
		// Unlike checkNoError, a code of "0" returns 0 here, and non-numeric text throws
		// NumberFormatException.
		return Integer.parseInt(errorCodeElement.getText());
	}
}
