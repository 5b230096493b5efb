package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request to retrieve free text data for column display in the environments page.
 */
public class RequestGetApplicationsFreeText implements InterfaceRequestXml 
{
	/** The name of the request type. */
	public static final String REQUEST_TYPE = "get-environments-free-text-values";	

	/** {@inheritDoc} */
	public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable
	{
		String columnName = XmlUtility.getChildTextMandatory(xmlRequest, "column_name");
		UiLanguage language = new UiLanguage(xmlRequest);
		
		Parameters queryParameters = new Parameters();
		// The do-not-change parameter is added in the request's language before the query runs.
		FreeTextColumns.addDoNotChangeParam(language, queryParameters);
		// An unknown column yields an empty query name, which is passed on to runAndCheck as it
		// is.
		Element partialResponse = FreeTextColumns.runAndCheck(getQueryName(columnName), queryParameters);
		
		xmlResponse.addContent(partialResponse);		
	}

	/**
	 * @param columnName The name of the column.
	 * @return The name of query to run to get values for this column, or an empty string for an unknown column.
	 */
	private String getQueryName(String columnName) 
	{
		// Matching is exact and case-sensitive; only the five environment free text columns map to
		// queries.
		String queryName = "";
		if (columnName.equals("ENVIRONMENT_FREE_TEXT1"))
		{
			queryName = "GetEnvironmentsFreeText1Values";
		}
		else if (columnName.equals("ENVIRONMENT_FREE_TEXT2"))
		{
			queryName = "GetEnvironmentsFreeText2Values";
		}
		else if (columnName.equals("ENVIRONMENT_FREE_TEXT3"))
		{
			queryName = "GetEnvironmentsFreeText3Values";
		}
		else if (columnName.equals("ENVIRONMENT_FREE_TEXT4"))
		{
			queryName = "GetEnvironmentsFreeText4Values";
		}
		else if (columnName.equals("ENVIRONMENT_FREE_TEXT5"))
		{
			queryName = "GetEnvironmentsFreeText5Values";
		}
		return queryName;
	}

	/** 
	 * {@inheritDoc} 
	 * @return nothing.
	 */
	public InputStream getReturnedStream() throws Throwable
	{		
		return null;
	}
}
