package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.shared.connectionpool.ConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 *  This class implements builds the support report .
*/
public class BuildSupport
{
  // static data members
  private static String disabledMetrics = "";
  /**
   * Together with disabledMetrics, these hold the SQL text of the three sections, loaded in main
   * from the keys disabledMetricsQuery, unsampledMetricsQuery and downTimeMetricsQuery and passed
   * unchanged to prepareStatement.
   */
  private static String unsampledMetrics = "";
  private static String downTimeMetrics = "";
  /**
   * Stream over the query properties file, opened in main and closed after the summary has been
   * printed.
   */
  private static FileInputStream fis = null;

  // Constructors ---------------------------------------------------------------------------
  /**
   * default constructor
   */

  // implementation -------------------------------------------------------------------------
  public BuildSupport()
  {}
 
  
  
  /**
   * Arguments are not read. Any exception aborts the rest of the report after printing its stack
   * trace, and output already written stays on the console; the finally block then closes whatever
   * statements and result set were created and returns the connection to the pool.
   */
  public static void main(String[] args)
  {
  	// Declared outside the try so the finally block can close whichever of them were actually
  	// created before a failure.
  	PreparedStatement disabledMetricsPS = null, unsampledMetricsPS = null, downTimeMetricsPS = null;
  	ConnectionManager connectionPool = null;
  	Connection con = null;
  	ResultSet rs = null;
  	try
  	{
  		// Point data must be loaded before the row loops, which look up product names and node
  		// points for every row, and before display prints the points table.
  		BuildSupportPoints buildSupportPoints = new BuildSupportPoints();
  		buildSupportPoints.load();
  		// The header comes first and already contains the point report header and the summary
  		// description.
  		System.out.println( getReportHeader());
  		// Tallies across all three sections; each is incremented from a row's status text and read
  		// only when the summary is built.
  		int plannedDownTime=0, actualDownTime=0,productControl=0,unsampled=0,sampleFailed=0,uninstalled=0,disabledSummary=0;
  		// Numbering is static, so it is zeroed here before section 1 and again before sections 2
  		// and 3.
  		envNum=0;
  		serverMachineInstanceNum = 0;
  		metricNum=0;
  		
  		// The path is relative to the working directory, giving
  		// ./products/pulse/pulsefocal/etc/supportQueries.properties with the platform separator,
  		// so the program must be started from the directory that contains products.
  		String propFile = "supportQueries.properties";
			String separator = System.getProperty("file.separator");
			String propFilePath = new StringBuffer().append(".").append(separator).append("products").append(separator).
			append("pulse").append(separator).append("pulsefocal").append(separator).append("etc").append(separator).append(propFile).toString();
			File file = new File(propFilePath);
			fis = new FileInputStream(file);
			Properties props = new Properties();
			props.load(fis);	
			// Each of the three keys has to be present in the file, because its value becomes the
			// SQL of a prepared statement below.
			disabledMetrics = props.getProperty("disabledMetricsQuery");
			unsampledMetrics = props.getProperty("unsampledMetricsQuery");
			downTimeMetrics = props.getProperty("downTimeMetricsQuery");
  		
  		
  		// State of the previous row, used to detect group changes. Starting at empty strings makes
  		// the first row count as a change when its names are non-empty, e.g. apptierName ""
  		// against "Prod" gives envChanged true. A null column value stored here also forces a
  		// change on the next row through the null checks.
  		String 	pointServer = "", productType = "",nodeId="", productName="",  status="",serverName = "",groupName = "",apptierName = "",envName = "",
  						instanceId = "", instanceName = "", metricId = "", metricName = "";
  		connectionPool = ConnectionManager.getInstance();
      // The connection comes from the shared pool and is handed back through freeConnection rather
      // than being closed.
      con = connectionPool.getConnection("pf",true);
      disabledMetricsPS = con.prepareStatement(disabledMetrics);
  		unsampledMetricsPS = con.prepareStatement(unsampledMetrics);
  		downTimeMetricsPS = con.prepareStatement(downTimeMetrics);
  		// Section 1: each row is one disabled or not-installed metric.
  		rs = disabledMetricsPS.executeQuery();
  		String disabledMetricsText = "";
  		while ( rs.next())
  		{
  			boolean metricChanged = false;
  			boolean nodeChanged = false;
  			boolean envChanged = false;	
  			// An environment header is due when the apptier or environment name differs, ignoring
  			// case, from the previous row. Only consecutive rows are compared, so a group that
  			// reappears after other rows gets a second header; the query's row order decides the
  			// grouping.
  			if ( apptierName == null || !apptierName.equalsIgnoreCase(rs.getString("apptier_name")) || 
  					 envName == null || !envName.equalsIgnoreCase(rs.getString("environment_name"))   )
  			{
  				envChanged = true;
  			}	
  			// A node header is due when server or instance differs from the previous row. An
  			// environment change alone does not force it: if env changes but server and instance
  			// match, printEnv zeroes the node counter and no printNode follows, so the metric is
  			// numbered like 1.3.0.1.
  			if ( serverName == null || !serverName.equalsIgnoreCase(rs.getString("server_machine_name")) ||   // if changed now we have a new SMIN
  					 instanceId == null || !instanceId.equalsIgnoreCase(rs.getString("instance_id" ))								)
  			{
  				nodeChanged = true;
  			}
  			// Every row yields exactly one metric entry, including the first row of a group.
  			metricChanged = true;  // if its the first metric ever and no env changed either node changed still it get the first time
  			// The comparisons above must read the previous row's values before these assignments
  			// overwrite them with the current row.
  			metricName = rs.getString("indicator_name");
  			metricId = rs.getString("indicator_id");
  			instanceName = rs.getString("instance_name");
  			instanceId = rs.getString("instance_id" );
  			envName = rs.getString("environment_name");
  			groupName = rs.getString("group_name");
  			serverName = rs.getString("server_machine_name");
  			apptierName = rs.getString("apptier_name");
  			nodeId = rs.getString("node_id");
  			productType = rs.getString("product_type");
  			productName = buildSupportPoints.getProductName(productType);
  			pointServer = buildSupportPoints.getNodePoint(nodeId);
  			status = rs.getString("status");
  			// The test is case-sensitive and ordered: a status containing "not installed" is
  			// counted only as uninstalled even if it also contains "disabled", and a status
  			// matching neither is printed but not counted.
  			if ( status.indexOf("not installed") >= 0 )
  			{
  				uninstalled++;
  			}
  			else if ( status.indexOf("disabled") >= 0 )
  			{
  				disabledSummary++;
  			}
  			// Order matters: printEnv resets the node and metric counters and printNode resets the
  			// metric counter, so headers must be built before the metric entry that uses their
  			// numbers.
  			if  ( envChanged )
  			{
  				disabledMetricsText = new StringBuffer().append(disabledMetricsText).append(printEnv(envName, apptierName, "1")).toString();
  			}
  			if ( nodeChanged )
  			{
  				disabledMetricsText = new StringBuffer().append(disabledMetricsText).append(printNode(serverName, instanceName,instanceId, "1")).toString();
  			}
  			if ( metricChanged )
  			{
  				disabledMetricsText = new StringBuffer().append(disabledMetricsText).append(printMetric(productName, groupName, metricName, metricId, status, "1", pointServer)).toString();
  			}
  			
  		}
  		// The section title is prepended only when at least one row produced text; otherwise a
  		// single sentence replaces the whole section.
  		if ( disabledMetricsText.length() != 0 )
  		{
  			disabledMetricsText = new StringBuffer().append("\n\n1. Disabled Metrics\n=====================\n").append(disabledMetricsText).toString();
  		}
  		else
  		{
  			disabledMetricsText = "There are no disabled metrics.";
  		}
  		System.out.println(disabledMetricsText );
  		rs.close();
  		rs =  unsampledMetricsPS.executeQuery();
  		String unsampledMetricsText = "";
  		// Resetting numbering and previous-row state makes the first row of section 2 start a new
  		// environment numbered 2.1.
  		envNum=0;
  		serverMachineInstanceNum = 0;
  		metricNum=0;
	  	pointServer = ""; productType = ""; nodeId=""; productName=""; status="";
	  	serverName = ""; groupName = ""; apptierName = ""; envName = "";
	  	instanceId = ""; instanceName = ""; metricId = ""; metricName = "";
  		// Same grouping as section 1, with prefix 2 on every number.
  		while ( rs.next())
  		{
  			boolean metricChanged = false;
  			boolean nodeChanged = false;
  			boolean envChanged = false;	
  			if ( apptierName == null || !apptierName.equalsIgnoreCase(rs.getString("apptier_name")) || 
  					 envName == null || !envName.equalsIgnoreCase(rs.getString("environment_name"))   )
  			{
  				envChanged = true;
  			}	
  			if ( serverName == null || !serverName.equalsIgnoreCase(rs.getString("server_machine_name")) ||   // if changed now we have a new SMIN
  					 instanceId == null || !instanceId.equalsIgnoreCase(rs.getString("instance_id" ))								)
  			{
  				nodeChanged = true;
  			}
  			metricChanged = true;  // if its the first metric ever and no env changed either node changed still it get the first time
  			metricName = rs.getString("indicator_name");
  			metricId = rs.getString("indicator_id");
  			instanceName = rs.getString("instance_name");
  			instanceId = rs.getString("instance_id" );
  			groupName = rs.getString("group_name");
  			serverName = rs.getString("server_machine_name");
  			envName = rs.getString("environment_name");
  			apptierName = rs.getString("apptier_name");
  			nodeId = rs.getString("node_id");
  			productType = rs.getString("product_type");
  			productName = buildSupportPoints.getProductName(productType);
  			pointServer = buildSupportPoints.getNodePoint(nodeId);
  			status = rs.getString("status");
  			if  ( envChanged )
  			{
  				unsampledMetricsText = new StringBuffer().append(unsampledMetricsText).append(printEnv(envName, apptierName, "2")).toString();
  			}
  			if ( nodeChanged )
  			{
  				unsampledMetricsText = new StringBuffer().append(unsampledMetricsText).append(printNode(serverName, instanceName,instanceId, "2")).toString();
  			}
  			if ( metricChanged )
  			{
  				unsampledMetricsText = new StringBuffer().append(unsampledMetricsText).append(printMetric(productName, groupName, metricName, metricId, status, "2", pointServer)).toString();
  			}
  			// Checked in order and case-sensitively: "Not sampled" first, then "failed", then
  			// "Product"; statuses matching none of them are listed but not counted. Counting after
  			// printing has no effect on the output text.
  			if ( status.indexOf("Not sampled") >= 0)
  			{
  				unsampled++;
  			}
  			else if ( status.indexOf("failed") >= 0)
  			{
  				sampleFailed++;
  			}
  			else if ( status.indexOf("Product") >= 0)
  			{
  				productControl++;
  			}
  		}
  		if ( unsampledMetricsText.length() != 0 )
  		{
  			unsampledMetricsText = new StringBuffer().append("\n\n2. Not sampled Metrics\n========================\n").append(unsampledMetricsText).toString();
  		}
  		else
  		{
  			// Unlike the other empty-section messages, this one starts with two blank lines.
  			unsampledMetricsText = "\n\nThere are no unsampled metrics.";
  		}
  		System.out.println(unsampledMetricsText );
  		// Section 3: rows whose metrics are not sampled because of down time.
  		rs =  downTimeMetricsPS.executeQuery();
  		String downTimeMetricsText = "";
  		envNum=0;
  		serverMachineInstanceNum = 0;
  		metricNum=0;
	  	// Cleared again so the first down-time row starts environment 3.1.
	  	pointServer = ""; productType = ""; nodeId=""; productName=""; status="";
	  	serverName = ""; groupName = ""; apptierName = ""; envName = "";
	  	instanceId = ""; instanceName = ""; metricId = ""; metricName = "";
  		while ( rs.next())
  		{
  			boolean metricChanged = false;
  			boolean nodeChanged = false;
  			boolean envChanged = false;	
  			if ( apptierName == null || !apptierName.equalsIgnoreCase(rs.getString("apptier_name")) || 
  					 envName == null || !envName.equalsIgnoreCase(rs.getString("environment_name"))   )
  			{
  				envChanged = true;
  			}	
  			if ( serverName == null || !serverName.equalsIgnoreCase(rs.getString("server_machine_name")) ||   // if changed now we have a new SMIN
  					 instanceId == null || !instanceId.equalsIgnoreCase(rs.getString("instance_id" ))								)
  			{
  				nodeChanged = true;
  			}
  			metricChanged = true;  // if its the first metric ever and no env changed either node changed still it get the first time
  			metricName = rs.getString("indicator_name");
  			metricId = rs.getString("indicator_id");
  			instanceName = rs.getString("instance_name");
  			instanceId = rs.getString("instance_id" );
  			envName = rs.getString("environment_name");
  			groupName = rs.getString("group_name");
  			serverName = rs.getString("server_machine_name");
  			apptierName = rs.getString("apptier_name");
  			nodeId = rs.getString("node_id");
  			productType = rs.getString("product_type");
  			productName = buildSupportPoints.getProductName(productType);
  			pointServer = buildSupportPoints.getNodePoint(nodeId);
  			status = rs.getString("status");
  			// "Actual" is tested before "Planned", so a status containing both counts as actual
  			// downtime only.
  			if ( status.indexOf("Actual") >= 0)
  			{
  				actualDownTime++;
  			}
  			else if ( status.indexOf("Planned") >= 0)
  			{
  				plannedDownTime++;
  			}
  			if  ( envChanged )
  			{
  				downTimeMetricsText = new StringBuffer().append(downTimeMetricsText).append(printEnv(envName, apptierName, "3")).toString();
  			}
  			if ( nodeChanged )
  			{
  				downTimeMetricsText = new StringBuffer().append(downTimeMetricsText).append(printNode(serverName, instanceName,instanceId, "3")).toString();
  			}
  			if ( metricChanged )
  			{
  				downTimeMetricsText = new StringBuffer().append(downTimeMetricsText).append(printMetric(productName, groupName, metricName, metricId, status, "3", pointServer)).toString();
  			}
  		}
  		// Same empty-section handling as sections 1 and 2, with its own title and message.
  		if ( downTimeMetricsText.length() != 0 )
  		{
  			downTimeMetricsText = new StringBuffer().append("\n\n3. Down-Time Metrics\n=====================\n").append(downTimeMetricsText).toString();
  		}
  		else
  		{
  			downTimeMetricsText = "There are no down-time metrics.";
  		}
  		System.out.println(downTimeMetricsText );
  		rs.close();
  		System.out.println("\n\n\n\n");
  		// The points table is printed between section 3 and the summary, which is labelled section
  		// 5.
  		buildSupportPoints.display();
  		// Each line pairs a fixed label with one counter tallied during the three loops, e.g.
  		// disabledSummary holds rows whose status contains "disabled" but not "not installed".
  		String verificationSummeryText = "\n\n\n\n5. Verification Summary";
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\n==========================").toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\n\nNumber of disabled metrics - ").append(disabledSummary).toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\nNumber of metrics disabled because their monitoring product is not installed - ").append(uninstalled).toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\n\nNumber of metrics not sampled - ").append(unsampled).toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\nNumber of metrics whose sample failed - ").append(sampleFailed).toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\nNumber of metrics not sampled because of product control - ").append(productControl).toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\n\nNumber of metrics experiencing an actual downtime - ").append(actualDownTime).toString();
  		verificationSummeryText = new StringBuffer().append(verificationSummeryText).append("\nNumber of metrics experiencing a planned downtime - ").append(plannedDownTime).toString();
  		System.out.println(verificationSummeryText );
  		
  		// Reached only when every section printed without an exception.
  		fis.close();
  		connectionPool.freeConnection(con);
  	}
  	catch ( Exception ex )
  	{
  		// Covers a missing properties file, SQL errors and runtime errors alike; nothing is
  		// rethrown and the exit is normal.
  		ex.printStackTrace();
  	}
  	finally
  	{
  		// Cleanup runs on both paths; an SQLException raised while closing is caught and ignored.
  		try
  		{
  			if ( disabledMetricsPS != null )
  			{
  				disabledMetricsPS.close();
  			}
  			if ( unsampledMetricsPS != null )
  			{
  				unsampledMetricsPS.close();
  			}
  			if ( downTimeMetricsPS != null )
  			{
  				downTimeMetricsPS.close();
  			}
  			if ( rs != null )
  			{
  				rs.close();
  			}
  			if ( connectionPool != null )
  			{
  				connectionPool.freeConnection(con);
  			}
  		}
  		catch (SQLException e )
  		{
  			
  		}
  	}
  }
  
  private static String printMetric(String monitoringProdustName,String setName,String metricName,String metricId,String status,String prefixNum,String pointServer)
  {
  	metricNum++;
  	String result = new StringBuffer().append("\n\n\t\t").append(prefixNum).append(".").append(envNum).append(".").append(serverMachineInstanceNum).append(".").append(metricNum).append(" ").toString();
  	result = new StringBuffer().append(result).append(monitoringProdustName).toString();
  	result = new StringBuffer().append(result).append("\n\t\t").append(setName).append(" - ").append(metricName).append(" (").append(metricId).append(")").toString();
  	result = new StringBuffer().append(result).append("\n\t\t").append(status).toString();
  	// The server line is left out when getNodePoint gave no server for the row's node.
  	if ( pointServer != null )
  		result = new StringBuffer().append(result).append("\n\t\tInformPoint is running on server ").append(pointServer).toString();
  	return result;
  }
  
  /**
   * Starts a new node under the current environment: metricNum is zeroed so the next metric is .1,
   * and the node counter grows by one. With prefix "2" and envNum 1, the second node in that
   * environment gives "2.1.2 server - instance (id)" indented by one tab.
   */
  private static String printNode(String serverName,String instanceName,String instanceId,String prefixNum)
  {
  	metricNum = 0;
  	serverMachineInstanceNum++;
  	String result = new StringBuffer().append("\n\n\t").append(prefixNum).append(".").append(envNum).append(".").append(serverMachineInstanceNum).append(" ").toString();
    result = new StringBuffer().append(result).append(serverName).append(" - ").append(instanceName).append(" (").append(instanceId).append(")").toString();		
    return result;
  }
  
  /**
   * Numbering shared by the three print helpers; main zeroes all three before each section and
   * each helper zeroes the levels below it.
   */
  private static int envNum,serverMachineInstanceNum,metricNum;
  /**
   * Starts a new environment: node and metric counters are zeroed and envNum grows by one. The
   * third environment of section 1 gives "1.3. envName - apptierName"; unlike node and metric
   * numbers, this one ends with a dot.
   */
  private static String printEnv(String envName,String apptierName,String prefixNum)
  {
  	metricNum = 0;
  	serverMachineInstanceNum = 0;
  	envNum++;
  	String result = new StringBuffer().append("\n\n").append(prefixNum).append(".").append(envNum).append(". ").toString();
    result = new StringBuffer().append(result).append(envName).append(" - ").append(apptierName).toString();
    return result;
  }
	
  /**
   * Builds the fixed introduction describing the three metric sections and their status values,
   * then appends the point report header from BuildSupportPoints and the description of the
   * summary section.
   */
  private static String getReportHeader()
  {
  	String result = "\t\t\t\tAlerts Verification Report\n" +
  									"\t\t\t\t==========================\n" +
  									"The following report details the status of Inform/Alerts' metrics. The report is divided into four sections:\n\n" +
  									"1. Disabled Metrics - This section lists all metrics that are either disabled or whose monitoring product is not installed. " +
  									"Following is a description of the section's contents:\n\n" +
  									"\tEach environment begins with the following header:\n\n" +
  									"\t\tEnvironment name - AppTier name\n\n" +
  									"\tEach server machine and instance begin with the following header:\n\n" +
  									"\t\tServer machine name - Instance name (Instance ID)\n\n" +
  									"\tEach metric within the environment is detailed in the following format:\n" +
  									"\t\tMonitoring Product name\n" +
  									"\t\tSet name - Metric name (Metric ID)\n" +
  									"\t\tMetric status\n" +
  									"\t\tThe server name that the InformPoint is running on\n\n" +
  									"The metric status for each metric entry can have one of the following values:\n\n" +
  									"\tMetric disabled - A metric is disabled if the \"Enable Metric\" setting is not set for this metric. " +
  									"To enable a metric, open the Metric Settings dialog box and select the \"Enable Metric\" check box.\n\n" +
  									"\tMonitoring Product not installed - The product that monitor this metric is not installed, or the InformPoint " +
  									"that monitors the product has not started up. Make sure that the monitoring product has been properly installed, " +
  									"that the instance is connected to Inform/Alerts (via the Instance Configuration screen in Agent Installer), and " +
  									"that the InformPoint monitoring this product and instance has started up (via AdminPoint). To find out which " +
  									"InformPoint is responsible for sampling a specific instance and product on server, use the InformPoints configuration table below.\n" +
  									"\t\tThe name of the server the InformPoint is running on does not appear in the report for a user-defined metric or metrics of the Precise i3 status set. In these cases, the server machine is either the server where the instance is installed or the server where the FocalPoint of the product sampling the instance is installed.\n" +
  									"\tFor more information regarding the InformPoint you might look on the InformPoint log files on the InformPoint server.\n\n\n"+
  									"2. Not sampled Metrics - This section lists enabled metrics that are not sampled for some reason. The list has the same format as the list in " +
  									"the Disabled Metrics section.\n\nThe metric status for each metric entry in this section can have one of " +
  									"the following values:\n\n" +
  									"\tSample failed - The sampling of the metric failed. For more information, refer to the appropriate InformPoint " +
  									"log file. To find out which InformPoint on which server is responsible for sampling a specific instance and product, " +
  									"use the InformPoints configuration table below.\n\n" +
  									"\tNot sampled - The metric has not been sampled since the InformPoint responsible for sampling it last started " +
  									"up. Make sure enough time has passed since the InformPoint started up. For more information, refer to the " +
  									"appropriate InformPoint log file and to the FocalPoint log file. To find out which InformPoint on which server is responsible " +
  									"for sampling a specific instance and product, use the InformPoints configuration table below.\n\n" +
  									"\tProduct Control - The metric was not sampled because the product was not available. If the product does not answer for a time " +
  									"of 'maximum allowed failures' to a sampling request, the InformPoint knows that the product is not available. " +
  									"This state remains until the product answers to a keep-alive request from the InformPoint. To find out which " +
  									"InformPoint on which server is responsible for sampling a specific instance and product, use the InformPoints configuration table below.\n\n\n" +
  									"3. Down-Time Metrics - This section lists enabled metrics that are not sampled because of down time in the " +
  									"instance. The list has the same format as the list in the Disabled Metrics section.\n\n" +
  									"The metric status for each metric entry in this section can have one of the following values:\n\n" +
  									"\tActual Downtime - The metric was not sampled because the instance currently experiences an actual downtime. " +
  									"For more information, refer to the appropriate InformPoint log file. To find out which InformPoint on which " +
  									"server is responsible for sampling a specific instance and product, use the InformPoint configuration table below.\n\n" +
  									"\tPlanned Downtime - The metric was not sampled because the instance currently " +
  									"experiences a planned downtime. For more information, refer to the appropriate " +
  									"InformPoint log file and to the FocalPoint log file. To find out which InformPoint on which server is responsible for sampling a specific instance and product, " +
  									"use the InformPoint configuration table below.";

  	// The point report header lands between the down-time description and the summary description,
  	// matching the order in which main prints the points table and the summary.
  	result = new StringBuffer().append(result).append(BuildSupportPoints.getPointReportHeader()).append(
  																		"\n\n\n5. Verification Summary - This section is a summary " +
  																		"report that lists the total number of metrics for each " +
  																		"status.\n\n").toString();
  	return result;
  }
}
