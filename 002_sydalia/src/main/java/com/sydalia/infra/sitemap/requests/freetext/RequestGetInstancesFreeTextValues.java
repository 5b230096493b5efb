package com.sydalia.infra.sitemap.requests.freetext;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.infra.sitemap.core.FreeTextColumns;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Request to retrieve free text data for column display in the instances page.
 */
public class RequestGetInstancesFreeTextValues implements InterfaceRequestXml 
{
	
	/** The name of the request type. */
	public static final String REQUEST_TYPE = "get-instances-free-text-values";
	
	/**
	 * @param columnName The name of the column.
	 * @return The name of query to run to get values for this column, or an empty string for an unknown column.
	 */
	private String getQueryName(String columnName) 
	{
		// Only four instance free text columns are mapped; any other name, including a fifth,
		// yields an empty query name.
		String queryName = "";
		if (columnName.equals("INSTANCE_FREE_TEXT1"))
		{
			queryName = "GetInstancesFreeText1Values";
		}
		else if (columnName.equals("INSTANCE_FREE_TEXT2"))
		{
			queryName = "GetInstancesFreeText2Values";
		}
		else if (columnName.equals("INSTANCE_FREE_TEXT3"))
		{
			queryName = "GetInstancesFreeText3Values";
		}
		else if (columnName.equals("INSTANCE_FREE_TEXT4"))
		{
			queryName = "GetInstancesFreeText4Values";
		} 
		return queryName;
	}

	/** {@inheritDoc} */
	public void doWork(Element xmlRequest, Element xmlResponse) throws Throwable 
	{
		String columnName = XmlUtility.getChildTextMandatory(xmlRequest, "column_name");
		UiLanguage language = new UiLanguage(xmlRequest);
		
		// The criticality column is served from the criticality filter instead of a free text
		// query.
		if(columnName.equals("CODE"))
		{
			// get values of the 'Criticality' column
			Element codeValues = Criticality.printFilter(language);
			
			xmlResponse.addContent(codeValues);
		}
		else
		{
			Parameters queryParameters = new Parameters();
			FreeTextColumns.addDoNotChangeParam(language, queryParameters);
			// The do-not-change parameter is added first, as for environments, and an unknown
			// column passes an empty query name on.
			Element partialResponse = FreeTextColumns.runAndCheck(getQueryName(columnName), queryParameters);
			
			xmlResponse.addContent(partialResponse);		
		}
	}

	/** {@inheritDoc} */
	public InputStream getReturnedStream() throws Throwable {		
		return null;
	}
}
