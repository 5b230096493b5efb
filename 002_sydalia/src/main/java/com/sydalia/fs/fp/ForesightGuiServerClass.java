/*
 * Server class that answers Foresight GUI XML requests. serverClassFunction passes the incoming
 * document to sendDoc, which finds the request element, picks a requester object by the request's
 * name attribute and asks it for a response element. sendResponse then wraps the result in a new
 * document whose root is rowsets. A null incoming document yields an empty rowsets document, and
 * an exception from the requester is turned into a response that carries error 28021.
 */
package com.sydalia.fs.fp;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.fs.view.server.ApptierListRequest;
import com.sydalia.fs.view.server.GetApptierList;
import com.sydalia.fs.view.server.GetLaunchDetails;
import com.sydalia.fs.view.server.GetListOfEntValuesRequest;
import com.sydalia.fs.view.server.GetMailSettings;
import com.sydalia.fs.view.server.GetMultiProperties;
import com.sydalia.fs.view.server.GetMultiScheduling;
import com.sydalia.fs.view.server.GetNonSupportedTech;
import com.sydalia.fs.view.server.GetReportCopyRequest;
import com.sydalia.fs.view.server.GetReportParamsRequest;
import com.sydalia.fs.view.server.GetReportRequest;
import com.sydalia.fs.view.server.GetReportScheduleRequest;
import com.sydalia.fs.view.server.GetRoleReports;
import com.sydalia.fs.view.server.GetSettingsRequest;
import com.sydalia.fs.view.server.GetTitleRequest;
import com.sydalia.fs.view.server.ReportListRequest;
import com.sydalia.fs.view.server.ReportMultiListRequest;
import com.sydalia.fs.view.server.SetDeleteRequest;
import com.sydalia.fs.view.server.SetMailSettings;
import com.sydalia.fs.view.server.SetMultiReportParamsRequest;
import com.sydalia.fs.view.server.SetMultiSchedule;
import com.sydalia.fs.view.server.SetReportCopyRequest;
import com.sydalia.fs.view.server.SetReportParamsRequest;
import com.sydalia.fs.view.server.SetReportScheduleRequest;
import com.sydalia.fs.view.server.SetRoleReports;
import com.sydalia.fs.view.server.SetSettingsRequest;
import com.sydalia.fs.view.server.UDR.UDRExecutePortletRequest;
import com.sydalia.fs.view.server.UDR.UDRExecuteRequest;
import com.sydalia.fs.view.server.UDR.UDRExecuteWithCartesianRequest;
import com.sydalia.fs.view.server.UDR.UDRFilterRequest;
import com.sydalia.fs.view.server.UDR.UDRHeadersRequest;
import com.sydalia.fs.view.server.UDR.UDRListOfValuesRequest;
import com.sydalia.fs.view.server.UDR.UDRPortletsTreeRequest;
import com.sydalia.fs.view.server.UDR.UDRQueryRequest;
import com.sydalia.fs.view.server.UDR.UDRSaveRequest;
import com.sydalia.fs.view.server.UDR.UDRSubReportRequest;
import com.sydalia.fs.view.server.UDR.UDRTreeRequest;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import org.jdom.Document;
import org.jdom.Element;

public class ForesightGuiServerClass implements ServerClassInterface
{
	public void serverClassFunction( ServerClassDataInterface data ) throws CommunicationException
	{
		// The response document replaces the request XML in the same data object that was passed
		// in.
		Document doc = sendDoc( data.getXml(), data );
		data.putXml( doc );
	}

	private Document sendDoc( Document doc, ServerClassDataInterface data )
	{
		// With no request XML, the reply is a bare rowsets root with no children.
		if ( doc == null )
		{
			Document respondeDoc = sendResponse( null );
			return respondeDoc;
		}

		Element reponseData = null;
		Element root = doc.getRootElement();
		// The user id is read from the top element before the code descends to a nested request,
		// so it must sit at the top level even when request is a child.
		String strUsername = root.getChildText( "login-user-id" );
		// Accepts either a root named request or any other root that has a direct request child;
		// only one level is searched.
		if ( !root.getName().equals( "request" ) )
			root = root.getChild( "request" );

		// An unrecognised name gives null here, so the call in the try below fails and the client
		// gets the 28021 error response.
		AbstractRequester requester = getRequestClass( root.getAttributeValue( "name" ) );

		try
		{
			// Each requester receives the request element and the user id and builds its own
			// response element.
			reponseData = requester.getResponse( root, strUsername );
		}
		catch ( Exception exp )
		{
			// Any exception is logged and replaced by a response element that holds only the 28021
			// error element.
			ForesightLogger.log( exp, ForesightLogger.SEVERE, "2510215", "Error while trying to get the Response XML.");			
			reponseData = new Element( "response" );
			Element error = AbstractRequester.buildErrorElement( "28021", null, null );
			reponseData.addContent( error );
		}

		return sendResponse( reponseData );

	}

	private Document sendResponse( Element reponseData )
	{
		// Builds the reply around a new rowsets root; each call returns a fresh document.
		Element rowsets = new Element( "rowsets" );

		Document resp = new Document( rowsets );

		if ( reponseData != null )
		{
			// The element is detached first because a JDOM element can have only one parent, and
			// adding it while it is still attached elsewhere throws.
			reponseData.detach();
			// The error child is moved out of the response and placed before it, so rowsets holds
			// the error first and then the rest of the response.
			Element error = reponseData.getChild( "error" );
			error.detach();
			rowsets.addContent( error );
			rowsets.addContent( reponseData );
		}
		return resp;
	}

	private AbstractRequester getRequestClass( String request )
	{
		// Maps each request name to a new requester instance. Names are matched exactly and
		// case-sensitively with equals, and the first match wins.
		if ( request.equals( "GetReportList" ) )
			return new ReportListRequest();
		if ( request.equals( "GetMultiReportList" ) )
			return new ReportMultiListRequest();
		if ( request.equals( "GetMultiApptierList" ) )
			return new ApptierListRequest();
		if ( request.equals( "GetMultiProperties" ) )
			return new GetMultiProperties();
		if ( request.equals( "GetMultiScheduling" ) )
			return new GetMultiScheduling();
		if ( request.equals( "SetMultiReportParams" ) )
			return new SetMultiReportParamsRequest();
		if ( request.equals( "SetMultiSchedule" ) )
			return new SetMultiSchedule();
		if ( request.equals( "GetTitle" ) )
			return new GetTitleRequest();
		if ( request.equals( "GetReportParams" ) )
			return new GetReportParamsRequest();
		if ( request.equals( "SetReportParams" ) )
			return new SetReportParamsRequest();
		if ( request.equals( "GetSchedule" ) )
			return new GetReportScheduleRequest();
		if ( request.equals( "SetSchedule" ) )
			return new SetReportScheduleRequest();
		if ( request.equals( "GetReportCopy" ) )
			return new GetReportCopyRequest();
		if ( request.equals( "SetReportCopy" ) )
			return new SetReportCopyRequest();
		if ( request.equals( "GetSettings" ) )
			return new GetSettingsRequest();
		if ( request.equals( "SetSettings" ) )
			return new SetSettingsRequest();
		if ( request.equals( "SetDeleteReport" ) )
			return new SetDeleteRequest();

		// The names from GetView to Save select report view and UDR requesters; GetListOfEntValues
		// is the one among them whose class is outside the UDR package.
		if ( request.equals( "GetView" ) )
			return new GetReportRequest();
		if ( request.equals( "GetTree" ) )
			return new UDRTreeRequest();
		if ( request.equals( "GetTreeFromPortlet" ) )
			return new UDRPortletsTreeRequest();
		if ( request.equals( "GetSubReportName" ) )
			return new UDRSubReportRequest();
		if ( request.equals( "GetHeaders" ) )
			return new UDRHeadersRequest();
		if ( request.equals( "GetFilter" ) )
			return new UDRFilterRequest();
		if ( request.equals( "GetListOfValues" ) )
			return new UDRListOfValuesRequest();
		if ( request.equals( "GetListOfEntValues" ) )
			return new GetListOfEntValuesRequest();
		if ( request.equals( "GetQuery" ) )
			return new UDRQueryRequest();
		if ( request.equals( "Execute" ) )
			return new UDRExecuteRequest();
		if ( request.equals( "ExecuteWithCartesian" ) )
			return new UDRExecuteWithCartesianRequest();
		if ( request.equals( "ExecutePortlet" ) )
			return new UDRExecutePortletRequest();
		if ( request.equals( "Save" ) )
			return new UDRSaveRequest();

		if ( request.equals( "GetLaunchDetails" ) )
			return new GetLaunchDetails();
		if ( request.equals( "GetRoleReports" ) )
			return new GetRoleReports();
		if ( request.equals( "SetRoleReports" ) )
			return new SetRoleReports();

		if ( request.equals( "GetMailSettings" ) )
			return new GetMailSettings();
		if ( request.equals( "SetMailSettings" ) )
			return new SetMailSettings();

		if ( request.equals( "GetNonSupportedTech" ) )
			return new GetNonSupportedTech();

		// GetPermittedApptierList maps to GetApptierList, while GetMultiApptierList above maps to
		// ApptierListRequest, so the two names are not interchangeable.
		if ( request.equals( "GetPermittedApptierList" ) )
			return new GetApptierList();

		// Returns null for any other name, including a differently cased one such as
		// getreportlist.
		return null;
	}
}
