/*
 * Reads the child elements under the registry's logger settings node. It keeps the ones that
 * AnalyzerLoggerHighLevel.isLoggerOn accepts, sorts their element names, and returns them as an
 * XML list built by EnhancedList under the name field.
 */
package com.sydalia.infra.logger.requests;

import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerLoggerHighLevel;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.StringListFieldGetter;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Returns the sorted list of the loggers in the registry that are turned on.
 */
public class RequestListLogs implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "get-logs";
	public static final String NAME         = "name";
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
	
	public void doWork(Element request, Element response) throws Throwable
	{
		LinkedList<String>           loggers;
		String                        loggerName;
		Element                        xml;
		EnhancedList<String>             list;
		Element                         resp;
		
		loggers = new LinkedList<String>();
		xml     = QuickRegistry.getTree("/registry/products/infrastructure/logger/settings/loggers/");
		for (Element loggerEl: XmlUtility.getChildren(xml))
		{
			if (!AnalyzerLoggerHighLevel.isLoggerOn(loggerEl)) continue;
			
			// The logger's name is the tag name of its registry element, not the content of that
			// element.
			loggerName = loggerEl.getName();
			loggers.add(loggerName);
		}
		
		// The names are sorted in natural String order, which is case-sensitive, so "Zeta" sorts
		// before "alpha".
		Collections.sort(loggers);
		
		// StringListFieldGetter lets EnhancedList render each plain String as one entry of the
		// NAME field in the default UI language.
		list = new EnhancedList<String>(loggers, new StringListFieldGetter());
		
	    resp = list.getList(NAME,UiLanguage.DEFAULT,true,false);
	    		
	    response.addContent(resp);
	}
}
