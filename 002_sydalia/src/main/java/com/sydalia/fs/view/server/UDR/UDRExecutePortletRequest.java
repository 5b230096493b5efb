/*
 * Reuses getResponse, parameter parsing, checkPermission and runReport from UDRExecuteRequest, and
 * changes only which steps run and the shape of the output. The response root is rowsets with no
 * id attribute. The sub reports are taken straight from the request list in initSubReports, and
 * each sub report is written as a rowset that holds only its rows element.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.loc.SimpleDictionary;
import com.sydalia.fs.repgen.udr.DataObject;
import com.sydalia.fs.repgen.udr.SubReport;
import com.sydalia.fs.repgen.udr.UDRException;
import com.sydalia.fs.repgen.udr.UDRReport;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Portlet variant: checks the permission, then runs a new report without report loading or
 * cartesian checks, and returns one rowset per sub report.
 */
public class UDRExecutePortletRequest extends UDRExecuteRequest 
{       
	
	public void createResponse() throws UDRExecRepException
    {
		initResponse();
        checkPermission();
        // rep_id is never parsed on this path, so a missing rep_id does not fail here. If the run
        // hits a generic failure, runReport's null check then selects code 28035.
        m_report = new UDRReport( Integer.parseInt(m_contextId), 0);
        runReport();
        m_response.addContent(buildErrorElement("0", null, null));
    }
	
	public void initResponse()
	{
		m_response = new Element("rowsets");
        // The inherited buildSubListElements result replaces the request's list before
        // initSubReports hands it to the report.
        m_subRepList = buildSubListElements( m_subRepList, true );
	}
	
	public Element getResponseSubElement( SubReport rep )
	throws UDRExecRepException
	{
	    Element rowsetElm = new Element( "rowset");
	    
	    rowsetElm.addContent( buildDataElement( rep, m_language ) );
	    
	    return rowsetElm;
	}
	
    /**
     * Overridden to do nothing, so any inherited code that calls it adds no header rows for
     * portlets.
     */
    @SuppressWarnings("unused")
    protected void addRowHeader( 
            Element mainNode, 
            SimpleDictionary dict, 
            ArrayList<Object[]> list, 
            ArrayList<DataObject> selectedList)
    {
        //do nothing
    }
	
    protected Element buildDataElement( SubReport rep, String language )
    {
        Element rowsElm = new Element( "rows" );

        addContent( rowsElm, rep, language, true );

        return rowsElm;
    }
    
    /**
     * runReport calls this before m_report.run(), so the report runs on the sub reports from the
     * request.
     */
    protected void initSubReports() throws UDRException
    {
    	m_report.setSubReports( m_subRepList, m_envId );
    }
	
}
