/*
 * Streams the dashboard categories: the dashboard is chosen from the request by DashboardFactory
 * with a true flag, and listCategories writes straight into the UTF-8 result stream.
 */
package com.sydalia.infra.dashboard.requests;

import com.sydalia.infra.dashboard.core.DashboardFactory;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * A web "get" request to get all possible "categories" for Infra Dashboard problems.
 */
public class RequestGetCategories implements InterfaceRequestStreaming
{
	public static final String REQUEST_TYPE = "dashboard-get-categories";
	
	public void writeStreamingResult(Element request, PrintStream resultUtf8Stream) throws Throwable
	{
		DashboardFactory.getDashboard(request, true).listCategories(request, resultUtf8Stream);
	}

	public InputStream getReturnedStream() throws Throwable
	{
		// All output goes through writeStreamingResult, so no separate stream is returned.
		return null;
	}
}
