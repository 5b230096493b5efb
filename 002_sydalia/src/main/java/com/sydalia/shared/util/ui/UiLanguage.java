/*
 * Represents a UI language as a code, "en" unless another is given, and decides which language a
 * request uses. Every constructor ends in init, so a code missing from an XML element or from
 * Parameters falls back to "en". fromSession lets a language in the request replace the one stored
 * in the session, and otherwise reuses the session's.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class UiLanguage extends Code
{
	public static final UiLanguage DEFAULT = new UiLanguage();
	
	public static final UiLanguage JAPANESE = new UiLanguage("ja");
	
	public static final String LANGUAGE_TAG = "language-code";
		
	private static final String DEFAULT_LANGUAGE = "en";

	public UiLanguage()
	{
		super(UiLanguage.DEFAULT_LANGUAGE);
		init();
	}
	
	public UiLanguage(String code)
	{
		super(code);
		init();
	}
	
	/**
	 * A null request gives "en". When mandatory is false, an absent language-code child also ends
	 * as "en" through init.
	 */
	public UiLanguage(Element request, boolean mandatory) throws PssInternalException
	{
		super(
			request == null ?
					DEFAULT_LANGUAGE :
					(
						mandatory ?
								XmlUtility.getChildTextMandatory(request, LANGUAGE_TAG) :
								request.getChildText(LANGUAGE_TAG)
					)
		);			
		init();
	}
	
	public UiLanguage(Element request) throws PssInternalException
	{
		this(request, false);		
	}
	
	/**
	 * A null Parameters gives "en", and a missing value falls back to "en" through init.
	 */
	public UiLanguage(Parameters parameters) throws PssInternalException
	{
		super(
				(parameters == null) ?
					DEFAULT_LANGUAGE :
					parameters.getParameterValue(LANGUAGE_TAG, false)
		);
		init();
	}
	
	private void init()
	{
		if (getCode() == null)
		{
			setCode(DEFAULT_LANGUAGE);
		}
	}
	
	/**
	 * Builds a new list on each call, with DEFAULT first and JAPANESE second.
	 */
	public static LinkedList<UiLanguage> getLanguages() throws PssInternalException
	{
		LinkedList<UiLanguage> languages = new LinkedList<UiLanguage>();
		languages.add(DEFAULT);
		languages.add(JAPANESE);
		return languages;
	}
	
	public static UiLanguage fromSession(GuiApi guiApi, Element request) throws PssInternalException
	{
		return fromSession(guiApi.getSession(), request);
	}
	
	public static UiLanguage fromSession(Session session, Element request) throws PssInternalException
	{
		UiLanguage language = null;		 
		
		if (
				(request != null)
				&&
				(request.getChildText(LANGUAGE_TAG) != null)
			)
		{
			language = new UiLanguage(request);
			// Stores the request's language so later requests without one get it from the session.
			session.setSessionObjectByClass(language);
		}
		
		if (language == null)
		{
			language = (UiLanguage)session.getSessionObject(UiLanguage.class, false);
		}
		
		if (language == null)
		{
			// Neither the request nor the session holds a language.
			language = UiLanguage.DEFAULT;
		}
			
		return language;						
	}
	
	/**
	 * Produces, for example, <language-code>ja</language-code>.
	 */
	public Element toXml()
	{
		Element root = new Element(LANGUAGE_TAG);
		root.setText(getCode());
		return root;
	}	
}
