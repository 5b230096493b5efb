/*
 * Runs as a scheduled task that asks a remote server to resample agent statistics. runTask first
 * opens a database connection, because getPUPort uses it to read the target host and port from the
 * installation tables. It then asks that server's port-data handler for the port to use, and sends
 * the resample request to the port it gets back. Any exception is logged and the connection is
 * released in every case.
 */
package com.sydalia.pw.agents;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CollectAgentStats extends ReusableTask {

	protected static final Logger logger = LogService.loadLogger(
			"com.sydalia.pw.agents", null, "PW", "FP", null, null, false, null);
    private ConnectionManager m_cm = null;
	private Connection m_con = null;
	protected static final int THRESHOLD_TIMESTAMP = 120 * 1000;
	protected static final double THRESHOLD_DOWNTIME_PERCENT = 0.10;
    protected static final String J2EE_AGENT = "Precise for J2EE Agent";
    protected static final String AVAILABILITY_STRING = "Availability";
    private static final String messageCode = "pu-resample-for-agent-stats";
    /**
     * Defaults used when getPUPort finds no row or fails; port 0 then reaches the requestors
     * unchanged.
     */
    private String m_host = "localhost";
    private int m_port = 0;
    
	public CollectAgentStats(int weekday, int hour, int mintues, int seconds,
			String timeUnits, int numUnits, int alarmId,
			String threadGroup, int eventTimeout) {
		
		super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId,
				threadGroup, eventTimeout);
		
	}

	
	/**
	 * Order matters: the connection must be open before getPUPort, and the port-data reply may
	 * replace m_port before the second request is built.
	 */
	public void runTask() {
		try {
		
		 m_cm = ConnectionManager.getInstance();
		 m_con = m_cm.getConnection("pw");
		 m_con.setAutoCommit(false);
	
		 //ask the PU server's in-agents-portdata handler for the port to use
	     String outData = "<row><product>PU</product></row>";
	     Document myDoc = null;
	     myDoc = new SAXBuilder().build(new ByteArrayInputStream(outData.getBytes("UTF-8")));
	   
	     // Sets m_host and m_port, which the port-data requestor on the next lines uses.
	     getPUPort();
	     ClientData data1 = new ClientData(myDoc);
		 ClientRequestor requestor1 = new ClientRequestor("in-agents-portdata", m_host, m_port);
		 ClientData resp1 = requestor1.sendAndReceive(data1);
		 
		 if (resp1 != null && resp1.getReturnedXml() != null) {
				Document returnDoc = resp1.getReturnedXml();
				Element portElement = returnDoc.getRootElement();

				 String portVal = portElement.getAttributeValue("value");
				 // A reply whose value is not a number throws here; the outer catch logs it and
				 // the resample request is never sent.
				 m_port = Integer.parseInt(portVal);
				 System.out.println("--fecthed port from PU machine = " + m_port);
		 } else {
		 System.out.println("--could not fetch port from PU machine");
		 }
		 
		 //send the agent stats resample request
         ClientData data = new ClientData(null, null);
	     ClientRequestor requestor = new ClientRequestor(messageCode, m_host, m_port);
	     requestor.setTimeout(100000);
		 ClientData resp = requestor.sendAndReceive(data);
		 System.out.println("--In CollectAgentStats Response received from request to agentsstatsrequesthandler"
					+ resp);
			if (resp != null && resp.getReturnedXml() != null) {
				Document returnDoc = resp.getReturnedXml();
				Element root = returnDoc.getRootElement();
				if (root != null) {
					if (root.getName().equals("success")
							) {
						System.out.println("response is success = " + resp.getReturnedXml());
					}
				}
			}
			
			Document xmlDoc = null;
			
			// If reading the reply as XML throws, the raw stream is read, trimmed and parsed as
			// UTF-8 instead.
			try {
				xmlDoc = resp.getReturnedXml();
			} catch (Exception ec) {
				System.out
						.println("3503005: Error getting data from communication by XML. "
								+ "server:("
								+ m_host
								+ ") port:("
								+ m_port
								+ "), trying by input stream:" + ec);
				if (null == xmlDoc) {
					String xmlIn = "No XML";
					xmlIn = Util.readDataStream(resp);
					xmlIn = xmlIn.trim();
					SAXBuilder builder = new SAXBuilder();
						xmlDoc = builder.build(new ByteArrayInputStream(xmlIn
								.getBytes("UTF-8")));
					
					}
				}
				
		
		} catch (Exception e) {
			// Logged under code 2000308 whatever the failed step.
			logger.log(Level.SEVERE, "2000308", null, null, e);
		} finally {
			releaseResources();
		}
	

	}
	
    
	/**
	 * Joins a server machine to two installation rows on that same machine, one with product PF
	 * and type PUSNM and one with product PU and type PUPNT. If several machines match, the last
	 * row read wins. A SQLException is printed and leaves the earlier host and port in place.
	 */
	private void getPUPort() {
		Statement stmt = null;
		try {
			stmt = m_con.createStatement();
			ResultSet rset = stmt
					.executeQuery("select INSM_FULL_NAME, INSM_PORT"
							+ " from MN_INSM_SERVER_MACHINE sm, "
							+ "MN_INLL_INSTALLATION ll, MN_INLL_INSTALLATION inll"
							+ " where sm.INSM_ID = ll.INLL_INSM_ID"
							+ " and ll.INLL_INIT_CODE = 'PUSNM'"
							+ " and ll.INLL_INPR_CODE = 'PF'"
							+ " and inll.INLL_INSM_ID = ll.INLL_INSM_ID"
							+ " and inll.INLL_INPR_CODE = 'PU'"
							+ " and inll.INLL_INIT_CODE = 'PUPNT'");
			
		   while (rset.next()) {
			m_host = rset.getString(1);
			m_port = rset.getInt(2);
			}
		   System.out.println("--in getpuport m_host and m_port = " + m_host + "   " + m_port);
		   rset.close();
		   stmt.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Frees the connection but does not reset the fields; the next runTask sets them again before
	 * use.
	 */
	private void releaseResources() {
		if (m_cm != null) {
			m_cm.freeConnection("pw", m_con);
			m_cm.release();
		}
	}
	
	/**
	 * Runs the task once with fixed schedule values, then exits the JVM.
	 */
	public static void main(String[] args) {
		try {
			Connection con = ConnectionManager.getInstance().getConnection("pw");
			CollectAgentStats task = new CollectAgentStats(0,0, 15, 0, "HOURS",
					1, 76 ,"AGENTAVAILABILITY",-1);
			task.runTask();
			ConnectionManager.getInstance().freeConnection(con);
			System.exit(0);	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
