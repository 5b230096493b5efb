package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.data.DataController;
import com.sydalia.pulse.pulsefocal.data.Query;
import com.sydalia.pulse.pulsefocal.xml.Elements;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class represents the Message action, by creating an object
 * from this type, the program enter the message into the Database
 * 
 */
public class MessageAction extends Action
{	
	protected Elements m_element;
	
	/**
	 * Constructs the Message action object, to add messages to the Database
	 * 
	 * @param element - element that this action will add to the DB
	 * @param displayText - the message inside the Message
	 * @param instanceName - name of the point this MessageBox action is activated for
	 * @param metricName - name of the metric this MessageBox action is activated for
	 * @param serverMachineName - name of the server machine that activated this MessageBOx action
	 */
	public MessageAction(Elements element, String displayText,
			String instanceName,String metricName,String serverMachineName)
	{
		super(instanceName,metricName,serverMachineName);
		m_actionType = "MSGBOX";
		m_displayText = displayText;
		m_element = element;
	}
	
	/**
	 * Returns the Message Action element
	 * 
	 * @return - the messageAction Elements
	 */
	public Elements getElement()
	{
		return (m_element);
	}

	/**
	 * Sets the Message Action element
	 * 
	 * @param element - the messageAction Elements
	 */
	public void setElement(Elements element)
	{
		this.m_element = element;
	}
	
	/**
	 * Activates the Message action
	 */
	public void activate()
	{
		Elements element = this.getElement();
		
		PreparedStatement pStmt = null;
		Connection con = null;
		try
		{ 
			// Each call gets its own pooled connection, which the finally block always returns to
			// connectionPool, even after a failure.
			Query query = new Query(28); // alerts insert query
			con = DataController.getConnection();
    		pStmt = query.prepareQuery(con);
    		if (FocalController.rLogger.finerActive()) {
    			FocalController.rLogger.finer("3570016: Adding the message into Alerts database: " + this.getDisplayText() + ", metric name:" + this.getMetricName() + ", instance name:" + this.getInstanceName() + ", server machine name:" + this.m_serverMachineName );
    		}
    		//We shall cut the message if it's longer then 4000 chars.
    		if (element.text.length()>4000){
    			String truncationStr = "...[truncated because the message exceeded the maximum message length of 4000 characters.]";
    			int newSize = 4000 - truncationStr.length();
    			element.text = element.text.substring(0,newSize) + truncationStr;
    			FocalController.rLogger.config("3575101");
    		}
            query.processQuery(con, pStmt,element);
		} 
		catch (Exception ex) {
			FocalController.rLogger.log(2,
					"3570017",
					new Object[]{element.indicator_id,
						element.node_id,
						getMetricName(),
						getInstanceName(),
						m_serverMachineName}, ex);
			
		} finally {
			// The statement is closed before the connection is freed; each step has its own try so
			// a failure in one still lets the other run.
			try{
                if (pStmt != null)
                    pStmt.close();
            }catch(SQLException se){
            	if(FocalController.rLogger.finerActive())
            		FocalController.rLogger.finer("3565012: Error - Sql Exception :" + se.getMessage(), se);
            }
			try {
                DataController.connectionPool.freeConnection(con);
            }catch(Exception e){
              	if(FocalController.rLogger.finerActive())
              	     FocalController.rLogger.finer("3565011: Error in freeConnection :" + e.getMessage(), e);
            }
		}                    
	}
}
