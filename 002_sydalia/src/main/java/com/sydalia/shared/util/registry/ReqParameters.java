package com.sydalia.shared.util.registry;

import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Logger;

import java.io.File;

import org.jdom.Element;

/**
 * Shared pieces of the registry requests: where the registry files lie, and the error element
 * that every registry answer carries, with code 0 on success.
 */
public class ReqParameters
{
	/**
	 * The folder that holds the registry folder, relative to the communication root folder: a
	 * registry path ("/registry/a/b") starts with the registry folder's own name, and its segments
	 * are appended to this root as they are.
	 */
	public static final String REGISTRY_ROOT_PATH = "products/i3fp/";

	public static String getSystemSeparator()
	{
		// "\" on Windows and "/" on Unix-like systems.
		return File.separator;
	}

	public static Element getSucceededElement()
	{
		return getSucceededElement(null);
	}

	/**
	 * @param description a note on the success, or null for none
	 */
	public static Element getSucceededElement(String description)
	{
		Element error = new Element("error");
		// Code "0" is what callers test for success.
		error.addContent(new Element("code").setText("0"));
		if (description != null)
		{
			// Without a description no element is added, so readers must allow it to be absent.
			error.addContent(new Element("description").setText(description));
		}
		return error;
	}

	/**
	 * Logs the error and returns its error element.
	 */
	public static Element getErrorElement(PssInternalException e, Logger logger)
	{
		// This logs as well as building the element, so calling it twice logs the error twice.
		return ExceptionHandler.logAndReturnXmlError(e, logger);
	}
}
