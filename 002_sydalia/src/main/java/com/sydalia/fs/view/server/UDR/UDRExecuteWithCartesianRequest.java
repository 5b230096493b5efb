package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.udr.SubReport;
import com.sydalia.fs.repgen.udr.UDRException;

import org.jdom.Element;

/**
 * Runs the report despite cartesian sub reports: it checks the permission but skips the cartesian
 * check, and takes sub reports directly from the request.
 */
public class UDRExecuteWithCartesianRequest extends UDRExecuteRequest 
{
	public void createResponse() throws UDRExecRepException
    {
		initResponse();
        checkPermission();
        getReport();
        runReport();
        m_response.addContent(buildErrorElement("0", null, null));
    }
	
	protected void initSubReports() throws UDRException
	{
		m_report.setSubReports( m_subRepList, m_envId );
	}
	
	public void initSubReportElement(Element subElement, SubReport rep)
	{
		subElement.setAttribute( "name", rep.getName() );
	    subElement.setAttribute( "id", rep.getId() );
	}
	
}
