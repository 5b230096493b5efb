/*
 * Answers a "get-scopes" request with every scope name from Roles in descending order, each paired
 * with its localized display name and plural name. doWork sorts the scope list, then emits one row
 * per scope inside a single rowset. getReturnedStream returns null.
 */
package com.sydalia.infra.roles.requests.roles;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * gets all the scopes (roles)
 *
 */
public class RequestGetScopes implements InterfaceRequestXml
{

	/**
	 * the request type.
	 */
	public static final String REQUEST_TYPE = "get-scopes";

	/**
	 * 
	 * {@inheritDoc}
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		Element rowset = new Element("rowset");
		UiLanguage language = new UiLanguage(request);
		UiMessageConstants uiMessage = new UiMessageConstants(language);
		List<String> scopes = Roles.getScopes();
		// sort the scopes in descending order
		Collections.sort(scopes);
		// Sorting ascending and then reversing gives descending order: ["b", "a", "c"] becomes
		// ["a", "b", "c"] and then ["c", "b", "a"]. Both calls rearrange the list returned by
		// getScopes in place.
		Collections.reverse(scopes);
		for (String category : scopes)
		{
			Element row = new Element("row");
			Element categoryElement = new Element("role-scope");
			categoryElement.addContent(category);
			row.addContent(categoryElement);
			Element categoryDisplay = new Element("role-scope-display");
			// The display and plural texts come from message constants keyed by the scope name
			// plus "_display" or "_plural".
			categoryDisplay.addContent(uiMessage.getConstant(category + "_display"));
			row.addContent(categoryDisplay);
			Element categoryPlural = new Element("role-scope-plural");
			categoryPlural.addContent(uiMessage.getConstant(category + "_plural"));
			row.addContent(categoryPlural);
			rowset.addContent(row);
		}
		response.addContent(rowset);

	}
}
