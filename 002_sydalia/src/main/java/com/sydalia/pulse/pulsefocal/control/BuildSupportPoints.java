/*
 * Loads installation-database data through predefined queries and prints a numbered report of
 * points (hosts) and their nodes. load() must run before the other instance methods. It fills the
 * product and technology name maps and the host list, then loads one list of node maps per host.
 * Each list is stored by host, and each node is also indexed by its installation ID. Each node is
 * a map from upper-cased XML element names to their text, plus one extra entry holding the host it
 * was loaded for. display() and getNodePoint() only read these maps, and the name lookups fall
 * back to the raw code when no name was loaded.
 */
package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class retrieves the installation database points and nodes information.
 * 
 * The loading of the data is done in two steps:
 * First the list of installation server names (hostname where i3 infrastructure is installed) is loaded.
 * Next, a detailed list of installed instances (nodes) is loaded for each installation server.
 * 
 * The points report includes two levels:
 * 1. The installation server point 
 * 2. The instances (nodes)
 * 
 * Each point is printed on an indented line and its nodes on further indented lines.
 * For example, the nodes of the first point would be: 4.1.1, 4.1.2 ...
 */
public class BuildSupportPoints 
{
	public static final int DEFAULT_COMM_TIMEOUT = 40000;

	/**
	 * Element names in each query result: the root holds a rowset child, whose row children each
	 * carry one child element per column.
	 */
	public static final String ROWSET_TAG= "rowset";
	public static final String ROWSETS_TAG= "rowsets";
	public static final String ROW_TAG= "row";	

	/**
	 * Keys into node maps; loadNodesPerPoint upper-cases every element name, so these upper-case
	 * keys match however the query result cases its columns.
	 */
	public static final String INSTALLATION_ID_TAG = "INSTALLATION_ID";
	public static final String INSTALLATION_CODE_TAG = "INSTALLATION_CODE";
	public static final String INSTALLATION_PRODUCT_CODE_TAG = "INSTALLATION_PRODUCT_CODE";
	public static final String INSTALLATION_FP_ID_TAG = "INSTALLATION_FP_ID";
	
	public static final String INSTANCE_ID_TAG = "INSTANCE_ID";
	public static final String INSTANCE_NAME_TAG = "INSTANCE_NAME";
	public static final String INSTANCE_TECHNOLOGY_CODE_TAG = "INSTANCE_TECHNOLOGY_CODE";
	public static final String INSTANCE_APPTIER_TAG = "INSTANCE_APPTIER";
	public static final String APPTIER_ENVIRONMENT_ID_TAG = "APPTIER_ENVIRONMENT_ID";
	public static final String SERVER_NAME_TAG = "SERVER_NAME"; 
	public static final String INSTANCE_SERVER_NAME_TAG = "INSTANCE_SERVER_NAME";
	public static final String INSTALLATION_SERVER_NAME_TAG = "INSTALLATION_SERVER_NAME";
	public static final String SERVER_PORT_TAG = "SERVER_PORT";
	public static final String INSTALLATION_PER_INSTANCE_TAG = "INSTALLATION_PER_INSTANCE";
	public static final String AGENT_NAME_TAG = "AGENT_NAME";
	/**
	 * Not a query column: loadNodesPerPoint adds this key to every node map with the host whose
	 * query returned the node.
	 */
	public static final String INTERNAL_NODE_HOST_TAG = "INTERNAL_HOST_NAME";
	
	/**
	 * All report output goes to standard output.
	 */
	private static final PrintStream out = System.out;
	
	/**
	 * Host names in query order; null until load() runs. display() numbers points by their
	 * position in this list, so this order defines the 4.N numbering.
	 */
	private ArrayList<String> informPointsHostsList;
	
	/** 
	 *  used to save intermediate results.
	 *  it maps between point name to its array list of nodes (each node is represented by a hash).
	 */
	private HashMap<String, ArrayList<HashMap<String,String>>> nodesPerPointHash = 
		new HashMap<String, ArrayList<HashMap<String,String>>>();    
	
	/**
	 * Map between product code to its name.
	 */
	private HashMap<String, String> productsHash;
	
	/**
	 * Map between technology code to its name.
	 */
	private HashMap<String, String> technologyHash;
	
	/**
	 * used to reference a node (installationHash) by its installation ID,
	 */
	private HashMap<String, HashMap<String,String>> nodesByInstallationIdHash =
		new HashMap<String, HashMap<String, String>>();
	
	/**
	 * display() builds numbers from this prefix; for example, the second node of the third point
	 * prints as 4.3.2.
	 */
	public static final String NUM_PREFIX = "4.";
	public static final String POINT_LEVEL_TAB = "\t";
	public static final String NODE_LEVEL_TAB = "\t\t";

	
	public BuildSupportPoints() {
	  // Assigns the shared static logger in FocalController, which performGetRegularNodesList
	  // later uses to log query failures; each construction replaces the logger held there.
	  FocalController.rLogger = LogWizard.getLogger("com.sydalia.alerts.supportpoints", "PF", "FP", true);
	}
	
	
	/**
	 * Nodes are keyed by host name, so a host listed twice is queried twice and only the last list
	 * is kept, while display() prints that list under both positions. Any RetrieverException from
	 * a loader propagates and leaves the fields after it unset.
	 */
	public void load() throws RetrieverException {
		// load maps between product codes to products names and maps
		// between technology code to technology name.
		// these maps are used for printing the names.
		this.productsHash = loadi3Products();
		this.technologyHash = loadi3Technology();
		this.informPointsHostsList = loadInformPointsHosts();
		
		for (int i=0; i<this.informPointsHostsList.size(); i++) {
			String host = this.informPointsHostsList.get(i);
			// load nodes for each point
			ArrayList<HashMap<String,String>> nodesList = loadNodesPerPoint(host);
			this.nodesPerPointHash.put(host, nodesList);
			
			// add nodes to 'nodesByInstallationIdHash'
			// to reference a node by its installation ID.
			addNodesToNodesHash(nodesList);
		}
	}
	
	
	/**
	 * A node without an INSTALLATION_ID column is stored under the null key, and a later node with
	 * the same ID replaces an earlier one, even when the two come from different hosts.
	 */
	private void addNodesToNodesHash(ArrayList<HashMap<String,String>> pointNodesList) {
		int size = pointNodesList.size();
		for (int i=0; i<size; i++) {
			HashMap<String,String> nodeMap = pointNodesList.get(i);
			String installationId = nodeMap.get(INSTALLATION_ID_TAG);
			this.nodesByInstallationIdHash.put(installationId, nodeMap);
		}
	}
	
	
	public ArrayList<String> getInformPointsHostsList() {
		return this.informPointsHostsList;
	}
	
	
	private HashMap<String, ArrayList<HashMap<String, String>>> getNodesPerPointHash() {
		return this.nodesPerPointHash;
	}
	
	
	/**
	 * The product map is keyed by code; if code X has no entry, X itself is returned, and a null
	 * code with no entry returns null.
	 */
	public String  getProductName(String productCode) {
		String rc = this.productsHash.get(productCode);
		if (rc == null) {
			rc = productCode;  // coudln't map the product code to description so use the code as is.
		}
		return rc;
	}
	
	
	/**
	 * Same fallback as getProductName, applied to the technology map.
	 */
	public String  getTechnologyName(String technologyCode) {
		String rc = this.technologyHash.get(technologyCode);
		if (rc == null) {
			rc = technologyCode; // coudln't map the technology code to description so use the code as is.
		}
		return rc;
	}
	
	
	// return null in case the node can't be found.
	public  String getNodePoint(String nodeId) {
		// Looks the node up by installation ID and returns the host stored under
		// INTERNAL_NODE_HOST_TAG, which is the host whose PulsePointInit query returned that node.
		String rc = null;
		HashMap<String,String> nodeMap = this.nodesByInstallationIdHash.get(nodeId);
		if (nodeMap != null) {
		  String pointHost = nodeMap.get(BuildSupportPoints.INTERNAL_NODE_HOST_TAG);
		  rc = pointHost;
		}
		return rc;
	}
	
	
	/**
	 * Prints one block per host in list order. Each node takes two lines: first the numbered
	 * technology name, instance name and instance server, then the product name with the
	 * installation ID in parentheses. A column missing from a node map prints as null.
	 */
	public void display() throws RetrieverException
	{
		out.println("4. InformPoints configuration"); 
    out.println("===============================");

    ArrayList<String> hostsList = getInformPointsHostsList();
		for (int i=0; i<hostsList.size(); i++)
		{
			// Points are numbered from 1, so index 0 prints as 4.1.
			int pointNum = i+1;
			String host = hostsList.get(i);
			out.println("");
			out.println("\t" + NUM_PREFIX + pointNum + " " + host);
			
			ArrayList<HashMap<String, String>> nodesList = getNodesPerPointHash().get(host);
			for (int j=0; j<nodesList.size(); j++)
			{
				int inNodeNum = j+1;

				HashMap<String, String> nodeMap = nodesList.get(j);
				
				out.print("\t\t" + NUM_PREFIX + pointNum + "." + inNodeNum + " ");
				out.print(this.getTechnologyName(nodeMap.get(BuildSupportPoints.INSTANCE_TECHNOLOGY_CODE_TAG)));
				out.print(" - ");
				out.print(nodeMap.get(BuildSupportPoints.INSTANCE_NAME_TAG));
				out.print(" - ");
				out.print(nodeMap.get(BuildSupportPoints.INSTANCE_SERVER_NAME_TAG));
				out.println();
				out.print("\t\t" + this.getProductName(nodeMap.get(BuildSupportPoints.INSTALLATION_PRODUCT_CODE_TAG))); 
				out.print( " (" + nodeMap.get(BuildSupportPoints.INSTALLATION_ID_TAG) + ")");
				out.println();
			}
			
			out.println();
		}
	}

	
	
	/**
	 * Runs GetKMServersNames with no parameters and takes the text of each row's SERVER_NAME
	 * column. Element names are matched by upper-casing them, rows without that column are
	 * skipped, and a repeated column keeps its last value. Any failure, including a result with no
	 * rowset element, is rethrown as RetrieverException carrying the original message text.
	 */
	private ArrayList<String> loadInformPointsHosts() throws RetrieverException
	{
		ArrayList<String> rcHostsList = new ArrayList<String>();
		try {
			Hashtable<String, String> ht = new Hashtable<String, String>( );
			Document xmlDoc = Util.queryI3InstallationDB("500", "GetKMServersNames", ht);
			
			Element xmlRootElement = xmlDoc.getRootElement(); 
		    Element xmlRowsetElement = xmlRootElement.getChild(ROWSET_TAG);
		    List xmlRowList = xmlRowsetElement.getChildren(ROW_TAG);
		    
		    int installationsToSample = 0;
			installationsToSample = xmlRowList.size();
			for (int rowCounter=0; rowCounter<installationsToSample; rowCounter++)
			{
				Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
				List xmlItemsList = xmlRowElement.getChildren();
				String serverName = null;

				for (int i=0; i< xmlItemsList.size(); i++) 
	            {
	                Element xmlItemElement = (Element)xmlItemsList.get(i);
	                String xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
	                if (xmlNodeName.equals(BuildSupportPoints.SERVER_NAME_TAG)) {
	                    serverName = xmlItemElement.getText();
	                } 
	            } 
				if (serverName != null) {
					rcHostsList.add(serverName);
				}
			}
			return rcHostsList;
		}
		catch(Exception e)
		{
			throw new RetrieverException("Getting InformPoint installation servers by running GetKMServersNames predefined query " +
					"has failed.\nOriginal message:" + e.getMessage());
		}
	}
	
	
	/**
	 * Builds a map from technology code to description using GetTechnologiesNames. A row
	 * contributes only when both TECHNOLOGY_CODE and TECHNOLOGY_DESCRIPTION are present, and a
	 * code repeated across rows keeps the last row's description.
	 */
	private HashMap<String, String> loadi3Technology() throws RetrieverException
	{
		HashMap<String, String> rcTechnologyMap = new HashMap<String, String>();;
		try {
			Hashtable<String, String> ht = new Hashtable<String, String>( );
			Document xmlDoc = Util.queryI3InstallationDB("500", "GetTechnologiesNames", ht);
			
			Element xmlRootElement = xmlDoc.getRootElement(); 
		    Element xmlRowsetElement = xmlRootElement.getChild(ROWSET_TAG);
		    List xmlRowList = xmlRowsetElement.getChildren(ROW_TAG);
		    
		    int installationsToSample = 0;
			String technologyCode = null;
			String technologyDesc = null;
			
			installationsToSample = xmlRowList.size();
			for (int rowCounter=0; rowCounter<installationsToSample; rowCounter++)
			{
				Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
				List xmlItemsList = xmlRowElement.getChildren();
				// Reset for each row so that a code from one row can never pair with a description
				// from another.
				technologyCode = null;
				technologyDesc = null;

				for (int i=0; i< xmlItemsList.size(); i++) 
	            {
	                Element xmlItemElement = (Element)xmlItemsList.get(i);
	                String xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
	                if (xmlNodeName.equals("TECHNOLOGY_CODE")) {
	                	technologyCode = xmlItemElement.getText();
	                } 
	                else if (xmlNodeName.equals("TECHNOLOGY_DESCRIPTION")) {
	                	technologyDesc = xmlItemElement.getText();
	                } 
	            } 
				
				if ( (technologyCode != null) && (technologyDesc != null) ) {
					rcTechnologyMap.put(technologyCode, technologyDesc);
				}
			}
			return rcTechnologyMap;
		}
		catch(Exception e)
		{
			throw new RetrieverException("Getting technologies descriptions by running GetTechnologiesNames predefined query " +
					"has failed.\nOriginal message:" + e.getMessage());
		}
	}
	
	
	/**
	 * Same row handling as loadi3Technology, applied to the GetProductsNames query with its
	 * PRODUCT_CODE and PRODUCT_NAME columns.
	 */
	private HashMap<String, String> loadi3Products() throws RetrieverException
	{
		HashMap<String, String> rcProductsMap = new HashMap<String, String>();;
		try {
			Hashtable<String, String> ht = new Hashtable<String, String>( );
			Document xmlDoc = Util.queryI3InstallationDB("500", "GetProductsNames", ht);
			
			Element xmlRootElement = xmlDoc.getRootElement(); 
		    Element xmlRowsetElement = xmlRootElement.getChild(ROWSET_TAG);
		    List xmlRowList = xmlRowsetElement.getChildren(ROW_TAG);
		    
		    int installationsToSample = 0;
			String productCode = null;
			String productDesc = null;
			
			installationsToSample = xmlRowList.size();
			for (int rowCounter=0; rowCounter<installationsToSample; rowCounter++)
			{
				Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
				List xmlItemsList = xmlRowElement.getChildren();
				productCode = null;
				productDesc = null;

				for (int i=0; i< xmlItemsList.size(); i++) 
	            {
	                Element xmlItemElement = (Element)xmlItemsList.get(i);
	                String xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
	                if (xmlNodeName.equals("PRODUCT_CODE")) {
	                	productCode = xmlItemElement.getText();
	                } 
	                else if (xmlNodeName.equals("PRODUCT_NAME")) {
	                	productDesc = xmlItemElement.getText();
	                } 
	            } 
				
				if ( (productCode != null) && (productDesc != null) ) {
					rcProductsMap.put(productCode, productDesc);
				}
			}
			return rcProductsMap;
		}
		catch(Exception e)
		{
			throw new RetrieverException("Getting products descriptions by running GetProductsNames predefined query " +
					"has failed.\nOriginal message:" + e.getMessage());
		}
	}
	
	
	/**
	 * Returns an empty list without querying nodes when performGetRegularNodesList returns false.
	 * Otherwise it runs PulsePointInit with the host as SERVER_MACHINE_NAME and turns each row
	 * into a map of every column, from upper-cased name to text. A repeated column keeps its last
	 * value.
	 */
	private ArrayList<HashMap<String, String>> loadNodesPerPoint(String hostName) throws RetrieverException
	{
		ArrayList<HashMap<String, String>> rcNodesHashPerPoint = new ArrayList<HashMap<String, String>>();
		
		if (!performGetRegularNodesList(hostName)) {
			return rcNodesHashPerPoint;
		}
		
		Hashtable<String, String> ht = new Hashtable<String, String>( );
		ht.put("SERVER_MACHINE_NAME", hostName);
		
		try {
			Document xmlDoc = Util.queryI3InstallationDB("500", "PulsePointInit", ht);
			Element xmlRootElement = xmlDoc.getRootElement(); 
		    Element xmlRowsetElement = xmlRootElement.getChild(ROWSET_TAG);
		    List xmlRowList = xmlRowsetElement.getChildren(ROW_TAG);
		    int installationsToSample = 0;
			installationsToSample = xmlRowList.size();
			for (int rowCounter=0; rowCounter<installationsToSample; rowCounter++)
			{
				HashMap<String, String> nodeHash = new HashMap<String, String>();
				
				Element xmlRowElement = (Element)xmlRowList.get(rowCounter);
				List xmlItemsList = xmlRowElement.getChildren();
				
				for (int i=0; i< xmlItemsList.size(); i++) 
	            {
	                Element xmlItemElement = (Element)xmlItemsList.get(i);
	                String xmlNodeName = EnhancedString.upper(xmlItemElement.getName());
	               	nodeHash.put(xmlNodeName, xmlItemElement.getText()) ;
	            } 
				// Put after the columns, so the loading host replaces any same-named column;
				// getNodePoint reads this entry.
				nodeHash.put(BuildSupportPoints.INTERNAL_NODE_HOST_TAG, hostName) ;
				rcNodesHashPerPoint.add(nodeHash);
			}
			
			return rcNodesHashPerPoint;
		}
		catch(Exception e)
		{
			throw new RetrieverException("Getting InformPoint nodes by running PulsePointInit predefined query " +
					"has failed.\nOriginal message:" + e.getMessage());
		}
	}


	 // create a header for the InformPoints section.
	 public static String getPointReportHeader() {
		 // Starts with three newlines to set this section apart from preceding text; the last line
		 // has no trailing newline, so callers add one if needed.
		 String result = "\n\n\n"; 
		 result += "4. InformPoint configuration - This section list the instances and products monitored by each of " +
		 		"the Inform/Alerts InformPoints.\n";
		 result += "Following is a description of the section's contents:\n";
		 result += "\n";
		 result += "\tEach InformPoint begins with the following header:\n";
		 result += "\n";
		 result += "\t\tInformPoint\u2019s server machine name\n";
		 result += "\n";
		 result += "\tEach sampled instance (node) is detailed in the following format:\n";
		 result += "\n";
		 result += "\t\tTechnology name - Instance name - Instance's server machine name\n";
		 result += "\t\tMonitoring product name (node ID)";
				
		return result;	
	  }
	  
	  
	  /**
	   * Prints only the section header and touches no database.
	   */
	  public static void main(String[] args) {
		  String str = BuildSupportPoints.getPointReportHeader();
		  System.out.println(str);
	  }
	  
	  
	  
	  // return true if the point's nodes should be retrieved with PulsePointInit,
	  // based on the row count returned by the IsSmallPoint query.
	  private boolean performGetRegularNodesList(String hostName) throws RetrieverException {
		  
		  Hashtable<String, String> ht = new Hashtable<String, String>( );
		  ht.put("SERVER_MACHINE_NAME", hostName);
		  	
		  try {
			  	// Reads ROWS_COUNT from the first row of the first rowset. A null document or a
			  	// count of zero or less means the node query is skipped; for example, 0 returns
			  	// false and 3 returns true.
			  	Document xmlDoc = Util.queryI3InstallationDB("500", "IsSmallPoint", ht);
			  	if (null == xmlDoc)
			  	{
			  		return false;
			  	}
				Element xmlRootElement = xmlDoc.getRootElement(); 
				xmlRootElement = xmlRootElement.getChild(ROWSET_TAG);
			  	xmlRootElement = xmlRootElement.getChild(ROW_TAG);
			  	
			    Element xmlRowsetElement = xmlRootElement.getChild("ROWS_COUNT");
			    String rows = xmlRowsetElement.getText();
			    int rowsNum = Integer.parseInt(rows);
			    if (rowsNum <= 0)
			    {
				    return false;	
			    }
			    
			    return true;
		  }
		  catch(Exception e)
		  {
			  // Missing elements and non-numeric counts land here too, so the node query still
			  // runs and any failure of its own is what surfaces to load().
			  FocalController.rLogger.log(2, "3555055", e);
			  // in case of a failure assume that ths call should be performed
			  return true;
		  }
	  }
	  
	  
}
