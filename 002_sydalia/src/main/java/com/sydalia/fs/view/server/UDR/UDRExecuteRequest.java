/*
 * Executes a user defined report and builds an XML response from it. getResponse first fills the
 * m_ fields from the request, then calls createResponse. createResponse runs initResponse,
 * checkPermission, getReport, checkCartesian and runReport in that order, and all of these read
 * and write the same fields. initResponse must come first because the error and cartesian paths
 * append to m_response. A failing step logs, sets m_errorCode and m_errorElement, and throws
 * UDRExecRepException, which getResponse catches and turns into a trailing error element.
 * Subclasses override the steps and the output builders to vary this flow.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.udr.DependedFieldUDRException;
import com.sydalia.fs.repgen.udr.SubReport;
import com.sydalia.fs.repgen.udr.UDRException;
import com.sydalia.fs.repgen.udr.UDRReport;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Element;

public class UDRExecuteRequest extends AbstractRequester {

    protected String m_userId = null;
    
    protected String m_id = null;
    
    protected String m_envId = null;
    
    protected String m_apptierId = null;
    
    protected String m_reportIdStr = null;
    
    protected String m_language = null;
    
    protected List<Element> m_subRepList = null;
    
    protected List<Element> m_removed = null;
    
    protected String m_errorCode = null;
    
    protected Element m_response = null;
    
    protected UDRReport m_report = null;
    
    protected Element m_errorElement = null;
    
    protected static final String[] EXECUTE_REPORT_ERROR = { "2520029", "Error while trying to execute the report: " };
    
    private static final String[] GET_REP_INFO_ERROR = { "2520002", "Error while trying to get information for report: " };
    
    private static final String[] CHECK_CARTESIAN_ERROR = { "2520040", "Error while trying to check if queries are cartesian."};
    
    private static final String[] GEN_SREP_QUERY_ERROR = { "2520039", "Error while trying to generate query for Sub Report: " };
    
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
    	try{
    		getRequestParameters(request, userId);
    		createResponse();
    	}catch( UDRExecRepException e ){
    		// Everything already added to m_response stays in place, and the stored error element
    		// is appended after it.
    		m_response.addContent( m_errorElement );
    	}
    	
        return m_response;
    }
    
    /**
     * isApptierMode decides whether permission is checked against the apptier id or the
     * environment id. A refusal becomes code 28059.
     */
    protected void checkPermission() throws UDRExecRepException{
        try
        {
        	if ( isApptierMode() )
        		hasPermissionByApptier(m_userId, m_apptierId, getPermission());
        	else
        		hasPermissionByEnvironment(m_userId, m_envId, getPermission());
        }
        catch (PssInternalException exp)
        {
            ForesightLogger.log( exp, ForesightLogger.CONFIG, "2520048",
                    "User does not have permission to perform this operation." );
            m_errorCode = "28059";
            m_errorElement = buildErrorElement( m_errorCode, null, null );
            throw new UDRExecRepException();
        }
    }
    
    /**
     * Subclasses can override this to require a different permission for the same checks.
     */
    protected Permission getPermission()
    {
    	return UserPermissionsManager.MONITOR_EXECUTE;
    }
    
    public void getRequestParameters( Element request, String userId )
    {
        m_userId = userId;
        m_id = request.getAttributeValue( "id" );
        m_envId = request.getAttributeValue( "env_id" );
        m_apptierId = request.getAttributeValue( "apptier" );
        // The default is set before setContextId, so the context id is computed from it and never
        // from a null apptier.
        if ( m_apptierId == null )
        	m_apptierId = "-88";
        setContextId( m_apptierId, m_envId);
        m_reportIdStr = request.getAttributeValue( "rep_id" );
        m_language = request.getAttributeValue( "language" );
        m_subRepList = XmlUtility.getChildren( request, "subreport" );
        // The removed list is read only when a saved report is merged in getSubListElements.
        m_removed = XmlUtility.getChildren( request, "removed" );
    }
    
    public void createResponse() throws UDRExecRepException
    {
    	initResponse();
        checkPermission();
        getReport();
        checkCartesian();
        runReport();
        m_response.addContent(buildErrorElement("0", null, null));
    }

    public void initResponse()
    {
        m_response = new Element( "response" );
        m_response.setAttribute( "id", m_id );
        // For saved reports, getReport later replaces this list again with the merged result.
        m_subRepList = buildSubListElements( m_subRepList, true );
    }
    
    protected void initSubReports() throws UDRException
    {
    	;
    }
    
    /**
     * A negative rep_id means an unsaved report, built fresh from the context id and run with the
     * request's sub reports. A non-negative rep_id loads the report file and merges the request
     * into it. A missing or non-numeric rep_id makes parseInt throw NumberFormatException, which
     * getResponse does not catch.
     */
    protected void getReport() throws UDRExecRepException
    {
        if ( Integer.parseInt( m_reportIdStr ) < 0 )
        {
        	m_report = new UDRReport( Integer.parseInt(m_contextId), 0);
        }
        else{
        	try{
        		m_report = new UDRReport( ReportUtil.reportFileName(m_contextId, m_reportIdStr));
        		m_subRepList = getSubListElements();
        	}catch ( RepGenException exp ){
        		// A failure to load the report gives code 28024 with rep_id as its parameter.
        		m_errorCode = "28024"; 
        		setErrorElement( exp, GET_REP_INFO_ERROR[0], GET_REP_INFO_ERROR[1], m_reportIdStr, new String[] { "rep_id" }, new String[] { m_reportIdStr } );
        		throw new UDRExecRepException();
        	} 
        }
    }
    
    /**
     * The merge first drops stored sub reports whose id matches a removed element. Each request
     * sub report with a non-empty selection then replaces the stored one with the same id, or is
     * appended. For example, stored A,B,C with B removed, plus a request A' (id A) and a new D
     * without an id, gives A',C,D. Request sub reports with an empty selection are ignored. Every
     * stored element needs an id attribute, because equals is called on it.
     */
    private List<Element> getSubListElements() throws RepGenException {
        List<Element> subReportElements = m_report.getSubReportsElements();
        
        for ( int k = 0; k < m_removed.size(); k++ )
        {
            Element rem = m_removed.get( k );
            String removedId = rem.getAttributeValue( "id" );
            for ( int l = 0; l < subReportElements.size(); l++ )
            {
                Element elem = subReportElements.get( l );
                String subElemId = elem.getAttributeValue( "id" );
                if ( subElemId.equals( removedId ) ) {
                    subReportElements.remove( elem );
                    // Only the first stored element matching each removed id is dropped.
                    break;
                }
            }
        }
        
        for ( int i = 0; i < m_subRepList.size(); i++ ) {
            Element newSub = m_subRepList.get( i );
            Element selection = newSub.getChild( "selection" );
            // Each request sub report must have a selection child, or getChild returns null and
            // this line throws.
            if(selection.getChildren().size()>0) {
	            String subId = newSub.getAttributeValue("id");
	            boolean isRename = false;
	            
	            if(subId!=null) {
		            for ( int j = 0; j < subReportElements.size(); j++ ) {
		                Element subElem = subReportElements.get( j );
		                String subElemId = subElem.getAttributeValue("id");
		                if ( subElemId.equals( subId ) ) {
		                    // set keeps the replaced sub report's position in the list.
		                    subReportElements.set(j, newSub);
		                    isRename = true;
		                    break;
		                }
		            }
		            
		            if(!isRename)
		                subReportElements.add(newSub);
	            } else //if subId is null
	            	subReportElements.add(newSub);
            }
        }
        
        return subReportElements;
    }

    private void checkCartesian() throws UDRExecRepException
    {
        List<SubReport> cartList;
        try
        {
        	cartList = m_report.checkCartesian( m_subRepList, m_envId );
		}
        catch( DependedFieldUDRException e )
        {
			m_errorCode = e.getResourceId();
			setErrorElement( e, CHECK_CARTESIAN_ERROR[0], CHECK_CARTESIAN_ERROR[1], e.getParamName(), e.getParamValue() );
			throw new UDRExecRepException();
		}
        catch( UDRException exp )
        {
            m_errorCode = exp.getResourceId();
            setErrorElement( exp, CHECK_CARTESIAN_ERROR[0], CHECK_CARTESIAN_ERROR[1], null, null);
            throw new UDRExecRepException();
        }
        catch( Exception exp )
        {
        	// Generic failures use 28035 for unsaved reports and 28026, with rep_id as the
        	// parameter, for saved ones.
        	if ( Integer.parseInt( m_reportIdStr ) < 0 )
        	{
        		m_errorCode = "28035"; 
        		setErrorElement( exp, EXECUTE_REPORT_ERROR[0], EXECUTE_REPORT_ERROR[1], m_reportIdStr, null, null );
        	}
        	else
        	{
        		m_errorCode = "28026"; 
        		setErrorElement( exp, EXECUTE_REPORT_ERROR[0], EXECUTE_REPORT_ERROR[1], m_reportIdStr, new String[] { "rep_id" }, new String[] { m_reportIdStr } );
        	}
        	throw new UDRExecRepException();
		}
        
        // The names are joined, each in quotes, with commas. Sub reports named sales and costs
        // give "sales","costs". The cartesian element plus an error element end the request
        // without running the report.
        if ( cartList.size() > 0 )
        {
            String carts = "";
            for ( int i = 0; i < cartList.size(); i++ )
            {
            	String name = ( cartList.get( i ) ).getName();
                if ( i != cartList.size() - 1 )
                    carts = carts + "\"" + name + "\"" + ",";
                else
                    carts = carts + "\"" + name + "\"";
            }
            Element cart = new Element( "cartesian" );
            cart.setText( carts );
            m_response.addContent( cart );
            m_errorElement = buildErrorElement( m_errorCode, null, null );
            throw new UDRExecRepException();
        }
    }
    
    /**
     * initSubReports does nothing in this class. Subclasses use it to push the request's sub
     * reports into the report before run. One element per sub report is appended, in getSubReports
     * order. If a later sub report fails, the elements already added stay ahead of the error
     * element.
     */
    public void runReport() throws UDRExecRepException
    {
        try
        {
        	initSubReports();
        	m_report.run();
        	List<SubReport> subList = m_report.getSubReports();
        	for(int i = 0; i < subList.size(); i++){
        		m_response.addContent( getResponseSubElement( subList.get( i ) ) );
        	}
		}
        catch ( UDRException uExp )
        {
            m_errorCode = uExp.getResourceId();
            setErrorElement( uExp, EXECUTE_REPORT_ERROR[0], EXECUTE_REPORT_ERROR[1], m_reportIdStr, uExp.getParamName(), uExp.getParamValue() );
            throw new UDRExecRepException();
		}
        catch( Exception exp )
        {
        	// Generic failures use 28035 for unsaved (negative or absent id) reports and 28026, with the
        	// rep_id parameter, for saved ones.
        	if ( m_reportIdStr == null || Integer.parseInt( m_reportIdStr ) < 0 )
        	{
        		m_errorCode = "28035"; 
        		setErrorElement( exp, EXECUTE_REPORT_ERROR[0], EXECUTE_REPORT_ERROR[1], m_reportIdStr, null, null );
        	}
        	else
        	{
        		m_errorCode = "28026"; 
        		setErrorElement( exp, EXECUTE_REPORT_ERROR[0], EXECUTE_REPORT_ERROR[1], m_reportIdStr, new String[] { "rep_id" }, new String[] { m_reportIdStr } );
        	}
        	throw new UDRExecRepException();
		}
        
    }
    
    public void initSubReportElement(Element subElement, SubReport rep){
    	String subname = rep.getName();
        subElement.setAttribute( "name", subname );
        subElement.setAttribute( "id", rep.getId() );
    }
    
    /**
     * The UDRException path keeps that exception's resource id as the error code; any other
     * failure becomes 28029. Both are logged with the sub report name.
     */
    private Element getQueryElement(Element subElement, SubReport rep) 
    throws UDRExecRepException
    {
    	Element query = null;
    	String subname = rep.getName();
    	
    	try
    	{
			query = new Element( "query" );
        	query.setText( rep.generateQuery() );
        	query.setAttribute( "updated_manually", rep.getUpdatedManually() );
		}
    	catch( UDRException exp )
    	{
    		m_errorCode = exp.getResourceId();
    		setErrorElement( exp, GEN_SREP_QUERY_ERROR[0], GEN_SREP_QUERY_ERROR[1], subname, null, null );
    		throw new UDRExecRepException();
		}
    	catch( Exception exp )
    	{
    		m_errorCode = "28029"; 
    		setErrorElement( exp, GEN_SREP_QUERY_ERROR[0], GEN_SREP_QUERY_ERROR[1], subname, null, null );
    		throw new UDRExecRepException();
		}
    	
    	return query;
    }
    
    /**
     * Child order is query, then data rows from the inherited buildDataElement, then the report's
     * selection element.
     */
    public Element getResponseSubElement( SubReport rep )
    throws UDRExecRepException
    {
    	Element subElement = new Element( "subreport" );
        
        initSubReportElement(subElement, rep);
        subElement.addContent( getQueryElement( subElement, rep ) );
        subElement.addContent( buildDataElement( rep, m_language ) );
        subElement.addContent( rep.getSelectionElem() );
        
        return subElement;
    }
    
   
    
    /**
     * Used for errors that have no report id: the log message is passed through unchanged.
     */
    private void setErrorElement( Exception exp, String logError, String logMsg, String[] name, String[] value )
    {
        ForesightLogger.log( exp, ForesightLogger.SEVERE, logError, logMsg );
        m_errorElement = buildErrorElement( m_errorCode, name, value );
    }
    
    /**
     * The report id is appended to the log message and also passed as its single log parameter.
     * For example, "...report: " plus "12" logs "...report: 12".
     */
    protected void setErrorElement( Exception exp, String logError, String logMsg, String repId, String[] name, String[] value )
    {
        String message = logMsg + repId;
        Object[] msgParams = { repId };
        ForesightLogger.log( exp, ForesightLogger.SEVERE, logError, message, msgParams );
        m_errorElement = buildErrorElement( m_errorCode, name, value );
    }

}
