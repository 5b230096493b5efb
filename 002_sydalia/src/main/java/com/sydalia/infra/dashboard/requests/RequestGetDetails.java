package com.sydalia.infra.dashboard.requests;

import com.sydalia.infra.dashboard.core.DashboardFactory;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * A web "get" request to get the "details" for the Infra Dashboard, which are the actual screens
 * showing the problems of the selected category.
 */
public class RequestGetDetails implements InterfaceRequestStreaming
{
	public static final String REQUEST_TYPE = "dashboard-get-details";
	
	public static final String CATEGORY = "category";
	
	public void writeStreamingResult(Element request, PrintStream resultUtf8Stream) throws Throwable
	{
		// The category element is mandatory; details are listed only for that one category.
		String category = XmlUtility.getChildTextMandatory(request, CATEGORY);
		
		// The dashboard is fetched with false here, unlike the category listing.
		DashboardFactory.getDashboard(request, false).listEntities(request, category, resultUtf8Stream);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
