/*
 * Returns the filter conditions of one sub report of a saved report as flat rows. It reads the
 * ids, defaults the language to "en", checks permission by apptier or environment, and opens the
 * report through a RepGenSession. It then finds the sub report whose name attribute equals the
 * request sub report's id and passes each child of its filter element to buildFilterRows. The
 * collected rows are moved into a rowset response. buildFilterRows recurses through nested
 * condition groups and carries parenthesis strings down, so each leaf row shows the brackets
 * opened before it and closed after it. Every path ends with one error element, "0" when nothing
 * failed.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.RepGenSession;
import com.sydalia.fs.repgen.udr.UDRReport;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class UDRFilterRequest extends AbstractRequester
{

	public UDRFilterRequest()
	{
		super();
	}

	public Element getResponse(Element request, String userId)
			throws PssInternalException
	{	

		String id = request.getAttributeValue("id");
	    String envId = request.getAttributeValue("env_id");
	    String apptierId = request.getAttributeValue( "apptier" );
	    setContextId( apptierId, envId );
	    String language = request.getAttributeValue("language");
		if (language == null) {
			language = "en";
		}
	    String errorCode = "0";
	    
		// The request must contain a subreport child, or getChild returns null and the next line
		// throws.
		Element subReport = request.getChild( "subreport" );
        String rep_id = subReport.getAttributeValue( "rep_id" );
        String subId = subReport.getAttributeValue( "id" );
        
		ForesightLogger.log(ForesightLogger.DEBUG, "2520030",
				"Getting filter information for report: " + rep_id, new Object[]{ rep_id });
		List<Element> subReports = null;
		Element response = new Element("rowset");
		response.setAttribute("id", id);

	
		try
		{
	 		if ( isApptierMode() )
	    		hasPermissionByApptier(userId, apptierId, getPermission());
	    	else
	    		hasPermissionByEnvironment(userId, envId, getPermission());
		}
		catch( PssInternalException exp )
		{
			ForesightLogger.log( exp, ForesightLogger.CONFIG, "2520048",
					"User does not have permission to perform this operation." );
			errorCode = "28059";
			Element error = buildErrorElement(errorCode, null, null);
			response.addContent(error);
			return response;
		}		         

		// A negative rep_id marks an unsaved report, which has no stored filter, so an empty
		// rowset with code 0 is returned. The permission check has already run by this point.
		if (Integer.parseInt(rep_id) < 0)
		{
			Element error = buildErrorElement(errorCode, null, null);
			response.addContent(error);
			return response;
		}
		
		UDRReport rep = null;
		try 
		{
			// The factory is chosen by rep_id, and the opened report is cast to UDRReport. Any
			// exception, including a failed cast, gives code 28036 with rep_id as its parameter.
			RepGenSession session = RepGenFactoryManager.getInstance().getFactory(rep_id).openSession();
			
			rep = (UDRReport) session.openReport( ReportUtil.reportFileName( m_contextId, rep_id ));
	        subReports = rep.getSubReportsElements();
		}
		catch (Exception rgExp)
		{
			ForesightLogger.log(rgExp, ForesightLogger.SEVERE, "2520002",
					"Error while trying to get information for report: " + rep_id, new Object[]{ rep_id });
			errorCode = "28036";
			String[] name =
			{ "rep_id" };
			String[] value =
			{ rep_id };
			Element error = buildErrorElement(errorCode, name, value);
			response.addContent(error);
			return response;
		}		

		for ( int i = 0; i < subReports.size(); i++ ) 
        {
			Element sub = subReports.get( i );
			// The request's id is compared with the stored name attribute. Only the first match is
			// used because of the break, and no match yields only the "0" error element.
			if ( subId.equals( sub.getAttributeValue( "name" )))
			{
				ArrayList<Element> list = new ArrayList<Element>();
				Element udrFilter = sub.getChild( "filter");
				List<Element> filter = XmlUtility.getChildren( udrFilter );
				for ( int j = 0; j < filter.size(); j++ )
				{
					Element condition = filter.get( j );
					// Each top-level condition starts with no pending parentheses.
					String open = "";
		    		String close = "";
		    		
		    		try
		    		{
		    			buildFilterRows(condition, list, open, close, language, envId);
		    		}
		    		catch (Exception exp)
		    		{
		    			// Any failure, including a tooltip lookup, stops with code 28022. Rows
		    			// already moved into the response stay there.
		    			ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520036",
		    					"Error while trying to get the Objects tree." , null);
		    			errorCode = "28022";
		    			Element error = buildErrorElement(errorCode, null, null);
		    			response.addContent(error);
		    			return response;
		    		}

		    		// list keeps the rows from earlier conditions too. Each pass therefore
		    		// detaches them and appends them again, which leaves every row in the response
		    		// once and in list order.
		    		for (int k = 0; k < list.size(); k++)
		    		{
		    			Element row = list.get( k );
		    			row.detach();
		    			response.addContent(row);
		    		}
				}
				break;
				
			}			
        }

		Element error = buildErrorElement(errorCode, null, null);
		response.addContent(error);
		return response;

	}
	
	protected Permission getPermission()
    {
    	return UserPermissionsManager.MONITOR_EXECUTE;
    }

	/**
	 * Creates a list of rows that represent the filter of the report.
	 * While creating the list, the tree structure of the filter is traces so that any parentheses opening or closing we get when ascending the tree or descending in it is added to the nodes. 
	 * The text is therefore better displayed on the client side.
	 * @param cond
	 * @param list
	 * @param open
	 * @param close
	 * @throws Exception 
	 */
	private void buildFilterRows(Element cond, ArrayList<Element> list, String open, String close, String language, String envId) throws Exception
	{
		Element expression = null;
		Element row = null;
		row = new Element( "row" );
		
		expression = cond.getChild( "expression" );
		// A condition with an expression is a leaf and produces one row. Its children are OPEN,
		// TYPE, DATATYPE, NODE_ID, NODE_NAME, TOOL_TIP, OPER, VALUE, CLOSE and LOGIC, in that
		// order.
		if ( expression != null )
		{
			row.addContent( new Element( "OPEN" ).setText( open ) );
			row.addContent( new Element( "TYPE" ).setText( expression.getAttributeValue("type") ) );
			String datatype = expression.getAttributeValue("datatype");
			row.addContent( new Element( "DATATYPE" ).setText( datatype ) );
			row.addContent( new Element( "NODE_ID" ).setText( expression.getAttributeValue("operand1") ) );
			row.addContent( new Element( "NODE_NAME" ).setText( expression.getAttributeValue("operand1_name") ) );
			String toolTip = expression.getAttributeValue("tooltip");
			// When the expression carries no tooltip, one is looked up from the operand. A failure
			// here propagates to getResponse, which reports 28022.
			if (toolTip == null) {
				try {
					toolTip = UDRHeadersRequest.getToolTip(envId, language, expression.getAttributeValue("operand1"), expression.getAttributeValue("operand1_name"));
				}
				catch(Exception exp) {
					throw exp;
				}
			}
			row.addContent( new Element( "TOOL_TIP" ).setText(toolTip));
						
			String oper = expression.getAttributeValue("operator");
			String value = expression.getAttributeValue("operand2");
			// The datatype attribute must be present, since equals is called on it. For example,
			// "pss to_date('X','F')" becomes "X.0".
			if (datatype.equals("time") && value.indexOf("pss to_date") != -1)
			{
				// keep only the quoted date literal of the to_date expression
				int index1 = value.indexOf("'");
				String subValue = value.substring(index1+1);
				index1 = subValue.indexOf("'");
				subValue = subValue.substring(0, index1);
				value = subValue+".0";
			}
			// Doubled quotes are unescaped first, so 'it''s' becomes 'it's'.
			value = value.replaceAll( "''", "'" );
			// One leading bracket or quote is removed along with the last character. For example,
			// ('a','b') becomes 'a','b' and then a','b. For IN or NOT IN, the next step turns that
			// into a,b.
			if (value.startsWith("(")) {
				value = value.replaceFirst("\\(", "");
				value = value.substring(0, value.length()-1);
			}
			if (value.startsWith("'")) {
				value = value.replaceFirst("'", "");
				value = value.substring(0, value.length()-1);
			}
			String val = "";
			row.addContent( new Element( "OPER" ).setText( oper ) );
			if (oper.equals("IN")  || oper.equals("NOT IN") ) {
				value = value.replaceAll("','",",");
				val = value;
			}else
				val = value;
			row.addContent( new Element( "VALUE" ).setText( val ) );
			row.addContent( new Element( "CLOSE" ).setText( close ) );
			
			// LOGIC is the condition's own operator attribute, and an empty attribute means AND.
			// When the attribute is absent, the parent's operator is used, or AND if the parent
			// has none.
			String operator = cond.getAttributeValue( "operator" );
			if (operator != null && operator.length() > 0)
				row.addContent( new Element( "LOGIC" ).setText( operator ) );
			else if (operator != null && operator.length() == 0)
				row.addContent( new Element( "LOGIC" ).setText( "AND" ) );
			else
			{
				Element parent = (Element) cond.getParent();
				String parentOperator = parent.getAttributeValue( "operator" );
				if (parentOperator != null && parentOperator.length() > 0)
					row.addContent( new Element( "LOGIC" ).setText( parentOperator ) );
				else
					row.addContent( new Element( "LOGIC" ).setText( "AND" ) );
			}
			list.add( row );
		}
		else
		{
			// A single child gets both the added "(" and ")". Otherwise the first child gets the
			// "(" and the last gets the ")", and inherited strings are appended to. For example, a
			// group c1,c2,c3 nested inside a one-child group gives c1 OPEN "((" and c3 CLOSE "))".
			// An empty group yields no rows, so its parentheses are dropped.
			List<Element> children = XmlUtility.getChildren( cond, "condition" );
			for ( int i = 0; i < children.size(); i++ )
			{
				Element elem = children.get( i );
				if ( children.size() == 1 )
					buildFilterRows ( elem, list, open + "(", close + ")", language, envId);
				else if ( i == 0 )
					buildFilterRows ( elem, list, open + "(", "", language, envId);
				else if ( i == children.size() - 1 )
					buildFilterRows ( elem, list, "", close + ")", language, envId);
				else
					buildFilterRows ( elem, list, "", "", language, envId);
			}
		}
	}

}
