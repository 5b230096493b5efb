/*
 * Turns database query results into XML request/response documents. Many builders take an
 * XMLDocument and call buildPrefix and setResponse so that a root element and a response element
 * carrying the request id exist. They then walk a ResultSet row by row, adding elements or
 * SEPARATOR-joined attribute strings. Others produce standalone rowsets documents
 * (buildRowsetINIResponse, buildFlexErrorResponse, xmlErr) or edit parsed JDOM rowsets in place
 * (buildAgents, buildLicenses, addDefaultMail). Lookups go through getElementByName, which takes
 * the first match in the whole document, so calls on one document must not leave duplicate root or
 * response elements. Most builders wrap failures in PssException 21012, while HeatDiagram catches
 * everything and returns false.
 */
package com.sydalia.pulse.pulsefocal.xml;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.PssException;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.jdom.Document;
import org.jdom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AlertsXmlBuilder
{
	/**
	 * Status value written to a response's status attribute by EventViewer, ValuesTab and GraphTab
	 * when no table row or point was added.
	 */
	final String NO_VALUES_FOUND = "20110";
	final String NO_INSTANCES_AVAILABLE = "20113";
	/**
	 * Column title tokens; builders join several of them with SEPARATOR into a table's columns
	 * attribute, e.g. ALERT_TITLE + SEPARATOR + DATE_TITLE gives "~35000^|^~35003".
	 */
	final String ALERT_TITLE = "~35000";
	final String INDEPTH_TITLE = "~35001";
	final String ITEM_TYPE_TITLE = "~35002";
	final String DATE_TITLE = "~35003";
	final String APPTIER_TITLE = "~35004";
	final String INSTANCE_TITLE = "~35005";
	final String METRIC_TITLE = "~35006";
	final String VALUE_TITLE = "~35007";
	final String UNIT_TITLE = "~35008";
	final String WARNING_TITLE = "~35009";
	final String CRITICAL_TITLE = "~35010";
	final String ENABLED_TITLE = "~35011";
	/**
	 * Column kind codes; builders join them with commas, one per column, into a table's col_attrs
	 * attribute, so EventViewer's list reads "1,2,0,0,0,3,0".
	 */
	final String TEXT_TABLE_COL = "0";
	final String IMAGE_TABLE_COL = "1";
	final String DATE_TABLE_COL = "2";
	final String NUMBER_TABLE_COL = "3";
	final String CHECKBOX_TABLE_COL = "4";

	/**
	 * Prefixes and suffix wrapped around numeric ids to form display names: group 5 becomes
	 * "~30005" and indicator 123 becomes "~41230".
	 */
	final String GROUP_PREFIX = "~3000";
	final String METRIC_PREFIX = "~4";
	final String METRIC_SUFFIX = "0";

	/**
	 * Group whose indicators keep their stored indicator_name instead of a METRIC_PREFIX name;
	 * HeatDiagram also tests UDF_GROUP + 1 to decide when to add an empty group with this id.
	 * MAX_NODES is the number of distinct instances HeatDiagram can track.
	 */
	final int UDF_GROUP = 8;
	final int MAX_NODES = 1000;

	// location definitions
	final int LOC_INSTANCE_ID = 0;
	/**
	 * Column positions in the HeatDiagram matrix, numbered 0 to 9 in this order, which is why
	 * initArray makes each line LOC_GROUP_NUMBER + 1 = 10 wide. getLocation writes only
	 * LOC_INSTANCE_ID and LOC_NODE_ID, so the other columns keep the -1 that initArray put there.
	 */
	final int LOC_NODE_ID = LOC_INSTANCE_ID + 1;
	final int LOC_INDICATOR_ID = LOC_NODE_ID + 1;
	final int LOC_INDICATOR_VALUE = LOC_INDICATOR_ID + 1;
	final int LOC_INDICATOR_ALERT = LOC_INDICATOR_VALUE + 1;
	final int LOC_INDICATOR_DISPLAY = LOC_INDICATOR_ALERT + 1;
	final int LOC_GROUP_ID = LOC_INDICATOR_DISPLAY + 1;
	final int LOC_GROUP_ALERT = LOC_GROUP_ID + 1;
	final int LOC_GROUP_DISPLAY = LOC_GROUP_ALERT + 1;
	final int LOC_GROUP_NUMBER = LOC_GROUP_DISPLAY + 1;

	/**
	 * Delimiter between the segments of an EXCLUDE_LIST value; loadExcludeListtoHashTab and
	 * buildAgentsServerInstance pass it to GetStringTokens.
	 */
	private String excludeDelimiter = Util.multipleExcludeAsIsDelimiter;

  /**
   * Set to true by builders that finish normally; no method in this class sets it back to false,
   * so once true it stays true for the life of the builder.
   */
  private boolean xmlBuildStatus = false;

  /**
   * Reports xmlBuildStatus, which tells whether any earlier call on this instance set it, not
   * whether the most recent call succeeded.
   */
  public boolean FinishBuild()
  {
    return xmlBuildStatus;
  }

  /**
   * Cell separator inside table values and column titles; ValuesTab writes the same text as the
   * literal "^|^" in its titles.
   */
  final String SEPARATOR = "^|^";

  /**
   * Holds the logger reference FocalController.rLogger had when this class was initialized.
   */
  private static LogServices rLogger = FocalController.rLogger;

  /** Prints the document to standard output. **/
  public static void printXml(XMLDocument outDoc)
  {
    try
    {
      // Prints into a string first so the whole document goes to standard output in one println;
      // an IOException is only logged at finer level and never reaches the caller.
      StringWriter strBuff = new StringWriter();
      outDoc.print(new PrintWriter(strBuff));
      System.out.println(strBuff.toString());
    } catch (IOException ioe)
    {
      if (rLogger.finerActive())
        rLogger.finer("3585000: I/O Error printing the XML", ioe);
    }
  }

  public static void printRS(ResultSet rs)
  {
    try
    {
      // Consumes the result set: afterwards the cursor is past the last row, so a forward-only
      // result set cannot be read again by the caller. Any error is only logged at finer level.
      int numColumns = rs.getMetaData().getColumnCount();
      int count = 0;
      for (int ii = 1; ii <= numColumns; ii++)
      {
        System.out.print(rs.getMetaData().getColumnName(ii).toString() + " ");
      }
      while (rs.next())
      {
        for (int i = 1; i <= numColumns; i++)
        {
          System.out.print(rs.getString(i) + " ");
        }
        System.out.println();
        ++count;
      }
      System.out.println("Count= " + count);
    } catch (Exception e)
    {
      if (rLogger.finerActive())
        rLogger.finer("3585001: Error printing result set ", e);
    }
  }

  /**
   * sets the xml declaration and adds a root element if there is none
   */
  private void buildPrefix(XMLDocument outDoc)
  {
    // Can be called repeatedly on the same document: the declaration is simply set again, and a
    // root is added only when no element named root exists yet.
    outDoc.setVersion("1.0");
    outDoc.setEncoding("UTF-8");

    // getElementsByTagName returns a list, not null, so an empty list means there is no root yet.
    if (outDoc.getElementsByTagName("root").getLength() == 0)
    {
      XMLElement xmlRoot = (XMLElement) outDoc.createElement("root");
      outDoc.appendChild(xmlRoot);
    }
  }

  /**
   * sets the id of the response element and appends it to the root
   */
  private void setResponse(XMLDocument outDoc, int requestId)
  {
    XMLElement xmlResponse = null;

    // Reuses an existing response element, so repeated calls keep one response; appendChild then
    // moves that element to the end of root rather than copying it. Root must already exist, which
    // is why buildPrefix runs first.
    if ((xmlResponse = getElementByName(outDoc, "response")) == null)
    {
      xmlResponse = (XMLElement) outDoc.createElement("response");

    }

    xmlResponse.setAttribute("id", Integer.toString(requestId));

    XMLElement xmlRoot = getElementByName(outDoc, "root");
    xmlRoot.appendChild(xmlResponse);
  }

  /**
   * set the description atribute of the response.
   */
  private void setDescription(XMLDocument outDoc, String description)
  {
    XMLElement xmlResponse = null;

    // Same reuse rule as setResponse: after setResponse has run, desc is added to that same
    // response and the element is re-appended to root as its last child.
    if ((xmlResponse = getElementByName(outDoc, "response")) == null)
    {
      xmlResponse = (XMLElement) outDoc.createElement("response");
    }

    xmlResponse.setAttribute("desc", description);

    XMLElement xmlRoot = getElementByName(outDoc, "root");
    xmlRoot.appendChild(xmlResponse);
  }

  /**
   * builds the root and the response elements
   */
  public void getResponse(XMLDocument outDoc, int requestId)
  {
    // Order matters: setResponse looks up root, so buildPrefix must run before it.
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
  }
  
  /*
   * build an ini xml response using the given ResultSet
   */
  public XMLDocument buildINIResponseFromRs(XMLDocument inDoc, ResultSet rs) throws PssException {
  	// Reads every row of rs into memory as strings, then hands the column names and rows to
  	// buildRowsetINIResponse with error code 0; column names become element names, so they must be
  	// valid XML names.
  	int numColumns = 0;
  	ResultSetMetaData md = null;
  	ArrayList<String>columnNameArray = null;
  	ArrayList<ArrayList<String>>valuesListArray = new ArrayList<ArrayList<String>>();
  	
  	try {
    	md = rs.getMetaData();
    	numColumns = md.getColumnCount();
    	
    	// get and create column names array
    	columnNameArray = new ArrayList<String>(numColumns);
    	for(int i = 1; i <= numColumns; i++) {
      	String columnName = md.getColumnName(i);
      	columnNameArray.add(columnName);
    	}
  	} catch (Exception e) {
	    // Metadata failures and row-reading failures both raise PssException 21017 and differ only
	    // in the message text.
	    throw new PssException(21017, "XmlBuilder.buildINIResponseFromRs", "can't get meta data");  		
  	}	
  	
    // get values and add them to the values list array
  	try {
  		while(rs.next()) {
      	// create a array list for the values
      	ArrayList<String> valueArray = new ArrayList<String>(numColumns);
      	
      	for(int i = 1; i <= numColumns; i++) {
        	// SQL NULL becomes an empty string, so the row element gets empty text instead of the
        	// text "null" that buildRowsetINIResponse writes for a null list entry through
        	// String.valueOf.
        	String value = rs.getString(i);
        	if(value != null) {
        		valueArray.add(value);
        	} else {
        		valueArray.add("");
        	}
      	}
      	
      	//add the values array list to the values list
      	valuesListArray.add(valueArray);
    	}
  	} catch(Exception e) {
	    throw new PssException(21017, "XmlBuilder.buildINIResponseFromRs", "result set error");  		
  	}
  	
    // build the response xml
    return buildRowsetINIResponse(inDoc, columnNameArray, valuesListArray, 0);
  }

  /*
   * builds a one row ini response with a single value, or with no values
   */
  public XMLDocument buildINIResponse(XMLDocument inDoc, String valueNodeName,
      String valueNodeValue, int errorCode, boolean noValues)
  {
    // With noValues the lists stay empty, yet buildRowsetINIResponse still writes one row with no
    // children, rownum 0, and affected-rows 1.
    ArrayList<String> NodeNameArray = new ArrayList<String>(1);
    ArrayList<String> NodeValueArray = new ArrayList<String>(1);

    if (!noValues)
    {
      NodeNameArray.add(valueNodeName);
      NodeValueArray.add(valueNodeValue);
    }

    return buildINIResponse(inDoc, NodeNameArray, NodeValueArray, errorCode);

  }

  /**
   * builds a one row ini response
   */
  public XMLDocument buildINIResponse(XMLDocument inDoc, List<String> valueNodeName, List<String> valueNodeValue,
      int errorCode)
  {
    // Wraps the single value list as the only row, so affected-rows is always 1; valueNodeValue
    // needs at least as many entries as valueNodeName.
    ArrayList<List<String>> listOfList = new ArrayList<List<String>>(1);

    listOfList.add(valueNodeValue);

    return buildRowsetINIResponse(inDoc, valueNodeName, listOfList, errorCode);
  }

  /**
   * builds an ini response with a row for each list of values
   */
  public XMLDocument buildRowsetINIResponse(XMLDocument inDoc, List<String> valueNodeName, List<? extends List<String>> ListNodeValue,
      int errorCode)
  {

    // Builds a new document rather than editing inDoc; inDoc is only read for its request
    // element's id, key and desc, copied onto the rowset so the answer matches its request. inDoc
    // must contain a request element, or the getAttribute call fails.
    XMLDocument responseDoc = new XMLDocument();

    responseDoc.setVersion("1.0");
    responseDoc.setEncoding("UTF-8");

    XMLElement inDocRequest = getElementByName(inDoc, "request");
    String id = inDocRequest.getAttribute("id");
    String key = inDocRequest.getAttribute("key");
    String desc = inDocRequest.getAttribute("desc");

    XMLElement xmlRowsets = (XMLElement) responseDoc.createElement("rowsets");
    XMLElement xmlRowset = (XMLElement) responseDoc.createElement("rowset");
    xmlRowset.setAttribute("id", id);
    xmlRowset.setAttribute("key", key);
    xmlRowset.setAttribute("desc", desc);

    int numRows = ListNodeValue.size();

    // Each inner list is one row and each name one child element, matched by position: names [A,
    // B] with row [1, 2] give row/A=1 and row/B=2. A row shorter than the name list throws
    // IndexOutOfBoundsException; extra values are ignored.
    for (int j = 0; j < numRows; j++)
    {
      List<String> valueNodeValue = ListNodeValue.get(j);

      XMLElement xmlRow = (XMLElement) responseDoc.createElement("row");
      XMLElement xmlValue = null;

      for (int i = 0; i < valueNodeName.size(); i++)
      {
        xmlValue = (XMLElement) responseDoc.createElement(valueNodeName.get(i));
        xmlValue.appendChild(responseDoc.createTextNode(String.valueOf(valueNodeValue
            .get(i))));
        xmlRow.appendChild(xmlValue);
      }
      // rownum counts from 0 in list order, and filled is always written as false.
      xmlRow.setAttribute("rownum", Integer.toString(j));
      xmlRow.setAttribute("filled", "false");
      xmlRowset.appendChild(xmlRow);
    }

    // After the rows come rowset-info, with affected-rows equal to the row count and more-rows
    // fixed to false, then an error element holding errorCode, giving rowsets/rowset/{rows,
    // rowset-info, error/code}.
    XMLElement xmlRowSetInfo = (XMLElement) responseDoc.createElement("rowset-info");
    XMLElement xmlRowAffectedRows = (XMLElement) responseDoc.createElement("affected-rows");
    XMLElement xmlRowMoreRows = (XMLElement) responseDoc.createElement("more-rows");

    xmlRowAffectedRows.appendChild(responseDoc.createTextNode(Integer.toString(numRows)));
    xmlRowMoreRows.appendChild(responseDoc.createTextNode("false"));

    xmlRowSetInfo.appendChild(xmlRowAffectedRows);
    xmlRowSetInfo.appendChild(xmlRowMoreRows);

    XMLElement xmlError = (XMLElement) responseDoc.createElement("error");
    XMLElement xmlCode = (XMLElement) responseDoc.createElement("code");

    xmlRowsets.appendChild(xmlRowset);
    xmlRowset.appendChild(xmlRowSetInfo);
    xmlRowset.appendChild(xmlError);
    xmlError.appendChild(xmlCode);
    xmlCode.appendChild(responseDoc.createTextNode(String.valueOf(errorCode)));

    responseDoc.appendChild(xmlRowsets);

    return responseDoc;
  }

  /**
   * builds an error response with a code and a description
   */
  public XMLDocument buildFlexErrorResponse(String errorCode, String description)
  {
    // Produces rowsets/error/{code, description} with no rowset element at all; a null description
    // becomes empty text so the description element is still written.
    XMLDocument responseDoc = new XMLDocument();

    responseDoc.setVersion("1.0");
    responseDoc.setEncoding("UTF-8");

    XMLElement xmlRowsets = (XMLElement) responseDoc.createElement("rowsets");

    XMLElement xmlError = (XMLElement) responseDoc.createElement("error");

    if (description == null)
    {
      description = "";
    }

    /* code node */
    XMLElement xmlErrorCode = (XMLElement) responseDoc.createElement("code");
    xmlErrorCode.appendChild(responseDoc.createTextNode(errorCode));

    // description node
    XMLElement xmlErrorDescription = (XMLElement) responseDoc.createElement("description");
    xmlErrorDescription.appendChild(responseDoc.createTextNode(description));

    // build response
    xmlError.appendChild(xmlErrorCode);
    xmlError.appendChild(xmlErrorDescription);
    xmlRowsets.appendChild(xmlError);
    responseDoc.appendChild(xmlRowsets);

    return responseDoc;
  }

  public boolean isUpdated(Document xmlDoc)
  {
    // Any affected-rows text other than "0", compared ignoring case, counts as updated, including
    // empty text; a document without a rowset counts as not updated.
    Element xmlRoot = xmlDoc.getRootElement();
    Element xmlRowset = xmlRoot.getChild("rowset");

    if (xmlRowset == null)
    {
      return false;
    } else // if xmlRowset != null
    {
      Element xmlRowsetInfo = xmlRowset.getChild("rowset-info");
      Element xmlAffectedRows = xmlRowsetInfo.getChild("affected-rows");
      if (xmlAffectedRows.getText().equalsIgnoreCase("0"))
      {
        return false;
      } else
      {
        return true;
      }
    }
  }

  public boolean isConnected(Document xmlDoc)
  {
    // Reads only the first row's CONNECTED value, and only a positive integer means connected. No
    // rowset gives false, and non-numeric text throws NumberFormatException to the caller.
    Element xmlRoot = xmlDoc.getRootElement();
    Element xmlRowset = xmlRoot.getChild("rowset");

    List<Element> xmlRowList = null;

    if (xmlRowset != null)
    {
      xmlRowList = XmlUtility.getChildren(xmlRowset, "row"); 
    }

    Element xmlRow = null;
    int connected = 0;

    if (xmlRowList != null)
    {
      xmlRow = xmlRowList.get(0); 
      connected = Integer.parseInt(xmlRow.getChild("CONNECTED").getText());
      if (connected > 0)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * builds a keep alive response holding the error code
   */
  public void getKeepAliveResponse(XMLDocument outDoc, int errorCode)
  {
    // Unlike getResponse this writes no root: the document becomes rowsets/error/code holding
    // errorCode, so outDoc should start empty, since a DOM document accepts only one document
    // element.
    outDoc.setVersion("1.0");
    outDoc.setEncoding("UTF-8");

    XMLElement xmlRowsets = (XMLElement) outDoc.createElement("rowsets");
    XMLElement xmlError = (XMLElement) outDoc.createElement("error");
    XMLElement xmlCode = (XMLElement) outDoc.createElement("code");

    outDoc.appendChild(xmlRowsets);
    xmlRowsets.appendChild(xmlError);
    xmlError.appendChild(xmlCode);

    xmlCode.appendChild(outDoc.createTextNode(String.valueOf(errorCode)));

  }

  public void addAttribute(XMLDocument xmlDoc, String nodeId, String indicatorId)
  {
    // Marks the request element, or the response element when the document has no request, with
    // the node and indicator ids.
    XMLElement xmlRequest = getElementByName(xmlDoc, "request");

    if (xmlRequest == null)
    {
      xmlRequest = getElementByName(xmlDoc, "response");
    }
    xmlRequest.setAttribute("node_id", nodeId);
    xmlRequest.setAttribute("indicator_id", indicatorId);
  }

  public void addAttribute(XMLDocument xmlDoc, String nodeId)
  {
    // Only the request element is tried here, unlike the two-id overload above, which falls back
    // to response.
    XMLElement xmlRequest = getElementByName(xmlDoc, "request");
    xmlRequest.setAttribute("node_id", nodeId);
  }

  /**
   * creates a child element holding the value and appends it to the father
   */
  private void setNode(XMLDocument outDoc, XMLElement xmlFather, XMLElement xmlSon, String nodeName, String nodeValue)
  {
    // The xmlSon argument is only a local variable: it is replaced by the new element, so the
    // caller's variable keeps its old value and later setAttribute calls must find the element by
    // name. A null nodeValue gives an element with no text.
    xmlSon = (XMLElement) outDoc.createElement(nodeName);
    if (nodeValue != null)
    {
      xmlSon.appendChild(outDoc.createTextNode(nodeValue));
    }
    xmlFather.appendChild(xmlSon);
  }

  /**
   * sets an attribute on the first element with the given name
   */
  private void setAttribute(XMLDocument outDoc, XMLElement xmlNode, String nodeName, String attributeName, String attributeValue)
  {
    // Ignores the passed xmlNode and targets the first element named nodeName anywhere in the
    // document, so that element must be the one the caller just added; with no such element this
    // throws NullPointerException.
    xmlNode = getElementByName(outDoc, nodeName);

    xmlNode.setAttribute(attributeName, attributeValue);
  }

  /**
   * builds the environment, technologies and apptiers tree
   */
  public void TechnologyStatus(XMLDocument outDoc, int requestId, ResultSet rs, Elements element) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");

    // Builds environment/technology/apptier nesting by watching where technology_id and apptier_id
    // change between consecutive rows, so the query must return rows ordered by technology and
    // then by apptier; an id that reappears later opens a second element.
    String currEnv = "";
    String prevTech = "";
    String currTech = "";
    String prevApp = "";
    String currApp = "";

    XMLElement xmlEnv = null;
    XMLElement xmlTech = null;
    XMLElement xmlApp = null;

    try
    {
      if (rs!=null)
      {
      	// rs.next() here consumes the first row, which is why the loop below is a do-while that
      	// reads the current row before advancing. The no-rows PssException is thrown inside the
      	// try, so the catch wraps it in another PssException with the same code.
      	if (!rs.next())
      	{
      		throw new PssException(21012, "xmlbuilder.TechnologyStatus", "No technologies were found");
      	}
      }
      do
      {
        // Only the first row creates the environment element; its id comes from
        // element.environment_id and its name from that row, and every later row is placed in the
        // same environment.
        if (currEnv.equals(""))
        {
          currEnv = rs.getString(rs.findColumn("environment_name"));

          xmlEnv = (XMLElement) outDoc.createElement("environment");
          xmlEnv.setAttribute("id", element.environment_id);
          xmlEnv.setAttribute("name", currEnv);
          xmlResponse.appendChild(xmlEnv);
        }

        currTech = rs.getString(rs.findColumn("technology_id"));

        // Case-insensitive change test against the previous row's technology id; prevTech starts
        // empty, so a first row with a non-empty id opens a technology.
        if (!currTech.equalsIgnoreCase(prevTech))
        {
          xmlTech = (XMLElement) outDoc.createElement("technology");
          xmlTech.setAttribute("id", currTech);
          xmlTech.setAttribute("name", rs.getString(rs.findColumn("technology_name")));
          xmlEnv.appendChild(xmlTech);
        }

        currApp = rs.getString(rs.findColumn("apptier_id"));
        // An apptier is nested under xmlTech, the technology element most recently created.
        if (!currApp.equalsIgnoreCase(prevApp))
        {
          xmlApp = (XMLElement) outDoc.createElement("apptier");
          xmlApp.setAttribute("id", currApp);
          xmlApp.setAttribute("name", rs.getString(rs.findColumn("apptier_name")));
          xmlTech.appendChild(xmlApp);
        }

        prevTech = currTech;
        prevApp = currApp;
      } while (rs.next());

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.TechnologyStatus", e);
    }
  }

  /**
   * fills the default mail of every row whose instance id is in the result set
   */
  public void addDefaultMail(Document xmlDoc, ResultSet rs) throws PssException
  {
    // For each result row, scans every XML row for an INSTANCE_ID whose text equals instance_id
    // ignoring case, so the cost is result rows times XML rows; a document without a rowset or a
    // null rs changes nothing.
    try
    {
      Element xmlRoot = xmlDoc.getRootElement();
      Element xmlRowset = xmlRoot.getChild("rowset");

      List<Element> xmlRowList = null;

      if (xmlRowset != null)
      {
        xmlRowList = XmlUtility.getChildren(xmlRowset, "row"); 
      }

      Element xmlRow = null;
      Element xmlMail = null;
      Element xmlInstance = null;
      String instanceId = null;
      String defaultMail = null;

      if (xmlRowList != null && rs != null)
      {
        while (rs.next())
        {
          instanceId = rs.getString(rs.findColumn("instance_id"));
          defaultMail = rs.getString(rs.findColumn("default_mail"));

          for (int i = 0; i < xmlRowList.size(); i++)
          {
            xmlRow = xmlRowList.get(i);

            xmlInstance = xmlRow.getChild("INSTANCE_ID");

            if (xmlInstance != null &&
                xmlInstance.getText().equalsIgnoreCase(instanceId))
            {
              xmlMail = xmlRow.getChild("DEFAULT_MAIL");
              // addContent appends text, so a second result row with the same instance id adds its
              // mail after the first instead of replacing it; the row must already hold a
              // DEFAULT_MAIL element.
              xmlMail = xmlMail.addContent(defaultMail);
            }
          }
        }
      }
    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.addDefaultMail", ex);
    }
  }

  /**
   * translates the product and installation codes of the agents to strings
   */
  public void buildAgents(Document xmlDoc) throws PssException
  {
    // Edits the parsed document in place: each row under root/rowset gets the translated
    // PRODUCT_CODE and INSTALLATION_CODE texts appended to their _STRING siblings; a document
    // without a rowset is left unchanged.
    try
    {
      Element xmlRoot = xmlDoc.getRootElement();
      Element xmlRowset = xmlRoot.getChild("rowset");

      List<Element> xmlRowList = null;

      if (xmlRowset != null)
      {
        xmlRowList = XmlUtility.getChildren(xmlRowset, "row"); 
      }

      Element xmlRow = null;

      //go over all the row and translate the code to strings
      if (xmlRowList != null)
      {
        for (int i = 0; i < xmlRowList.size(); i++)
        {
          xmlRow = xmlRowList.get(i);
          translateCodeInXML(xmlRow, "PRODUCT_CODE", "PRODUCT_CODE_STRING");
          translateCodeInXML(xmlRow, "INSTALLATION_CODE",
                             "INSTALLATION_CODE_STRING");
        }
      }

    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.buildAgents", ex);
    }
  }

  /**
   * translates the codes and marks the installation types in the exclude list
   */
  public void buildAgentsInstallationtypes(Document xmlDoc, ResultSet rs) throws PssException
  {
    try
    {
      Element xmlRoot = xmlDoc.getRootElement();
      Element xmlRowset = xmlRoot.getChild("rowset");

      List<Element> xmlRowList = null;

      if (xmlRowset != null)
      {
        xmlRowList = XmlUtility.getChildren(xmlRowset, "row"); 
      }
      // Reads the first row of rs and keeps segment 0 of a three-segment EXCLUDE_LIST as the set
      // of excluded installation codes; this consumes that row of rs.
      Hashtable<String, String> excludeHT = loadExcludeListtoHashTab(rs, 0, 3);

      Element xmlRow = null;

      //go over all the row and translate the code to strings
      if (xmlRowList != null)
      {
        for (int i = 0; i < xmlRowList.size(); i++)
        {
          xmlRow = xmlRowList.get(i);
          translateCodeInXML(xmlRow, "PRODUCT_CODE", "PRODUCT_CODE_STRING");
          translateCodeInXML(xmlRow, "INSTALLATION_CODE",
                             "INSTALLATION_CODE_STRING");

          // The lookup uses the raw INSTALLATION_CODE text, not the translated string, and matches
          // exactly, case included; the row must already hold an empty IN_EXCLUDE_LIST element to
          // receive "true" or "false".
          String installationCode = xmlRow.getChild(
            "INSTALLATION_CODE").getText();

          Element xmlInExcludeList = xmlRow.getChild("IN_EXCLUDE_LIST");

          if (excludeHT.get(installationCode) != null)
          {
            xmlInExcludeList.addContent("true");
          } else
          {
            xmlInExcludeList.addContent("false");
          }

        }
      }

    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.buildAgentsInstallationtypes", ex);
    }
  }

  /**
   * translates the product codes and marks the focal points in the exclude list
   */
  public void buildFocalPoints(Document xmlDoc, ResultSet rs) throws PssException
  {
    try
    {
      Element xmlRoot = xmlDoc.getRootElement();
      Element xmlRowset = xmlRoot.getChild("rowset");

      List<Element> xmlRowList = null;

      if (xmlRowset != null)
      {
        xmlRowList = XmlUtility.getChildren(xmlRowset, "row"); 
      }

      // Here EXCLUDE_LIST is split into one segment, so the whole value is the ';' list of
      // excluded product codes; a value containing excludeDelimiter fails the count check and
      // yields an empty set.
      Hashtable<String, String> excludeHT = loadExcludeListtoHashTab(rs, 0, 1);

      Element xmlRow = null;

      //go over all the row and translate the code to strings
      if (xmlRowList != null)
      {
        for (int i = 0; i < xmlRowList.size(); i++)
        {
          xmlRow = xmlRowList.get(i);
          translateCodeInXML(xmlRow, "PRODUCT_CODE", "PRODUCT_CODE_STRING");
          // The raw product code is compared exactly with the stored masks, which are plain table
          // keys, not patterns.
          String prodectCode = xmlRow.getChild("PRODUCT_CODE").getText();
          Element xmlInExcludeList = xmlRow.getChild("IN_EXCLUDE_LIST");

          if (excludeHT.get(prodectCode) != null)
          {
            xmlInExcludeList.addContent("true");
          } else
          {
            xmlInExcludeList.addContent("false");
          }
        }
      }
    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.buildFocalPoints", ex);
    }
  }

  /**
   * translates the codes and marks the licenses in the exclude list
   */
  public void buildLicenses(Document xmlDoc, ResultSet rs) throws PssException
  {
    try
    {
      Element xmlRoot = xmlDoc.getRootElement();
      Element xmlRowset = xmlRoot.getChild("rowset");
      List<Element> xmlRowList = null;

      if (xmlRowset != null)
      {
        xmlRowList = XmlUtility.getChildren(xmlRowset, "row"); 
      }

      Hashtable<String, String> excludeHT = loadExcludeListtoHashTab(rs, 0, 1);

      Element xmlRow = null;

      //go over all the row and translate the code to strings
      if (xmlRowList != null)
      {
        for (int i = 0; i < xmlRowList.size(); i++)
        {
          xmlRow = xmlRowList.get(i);
          translateCodeInXML(xmlRow, "PRODUCT_CODE", "PRODUCT_CODE_STRING");
          translateCodeInXML(xmlRow, "INSTALLATION_CODE",
                             "INSTALLATION_CODE_STRING");

          String productCode = xmlRow.getChild("PRODUCT_CODE").getText();
          String installationCode = xmlRow.getChild(
            "INSTALLATION_CODE").getText();
          // Licenses are excluded per product and installation pair, so list entries must take the
          // form product||installation; product 12 with installation 3 is looked up as "12||3".
          String lookupKey = productCode + "||" + installationCode;

          Element xmlInExcludeList = xmlRow.getChild("IN_EXCLUDE_LIST");

          if (excludeHT.get(lookupKey) != null)
          {
            xmlInExcludeList.addContent("true");
          } else
          {
            xmlInExcludeList.addContent("false");
          }

        }
      }
    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.buildLicenses", ex);
    }
  }

  /**
   * splits a ';' separated list into trimmed tokens
   **/
  public String[] GetMaskList(String sList)
  {
    // Null or empty input gives an empty array. StringTokenizer makes no token between adjacent
    // semicolons, so "a;;b" gives [a, b], but a blank token is kept and trimmed to empty, so "a;
    // ;b" gives [a, "", b].
    if (sList == null || sList.equals(""))
    {
      return new String[0];
    }

    StringTokenizer tok = new StringTokenizer(sList, ";");
    String[] list = new String[tok.countTokens()];

    int i = 0;

    while (tok.hasMoreTokens())
    {
      list[i++] = tok.nextToken().trim();
    }

    return list;
  }

  /**
   * loads one of the exclude lists into a hash table
   */
  public Hashtable<String, String> loadExcludeListtoHashTab(ResultSet rs, int relevantListIndex,
      int numExpectedTokens) throws PssException
  {
    // Uses only the first row of rs and moves its cursor; any failure, such as a missing
    // EXCLUDE_LIST column, becomes PssException 21012. Each mask is stored as both key and value,
    // so callers test membership with get(...) != null and duplicate masks collapse into one
    // entry.
    try
    {
      Hashtable<String, String> ht = new Hashtable<String, String> ();
      rs.next();
      String exludeList = rs.getString(rs.findColumn("EXCLUDE_LIST"));
      String[] excludeLists = GetStringTokens(exludeList, excludeDelimiter,
                                              numExpectedTokens);
      // relevantListIndex must be below numExpectedTokens; when the segment count is wrong
      // GetStringTokens returns empty strings, so the table ends up empty.
      String[] relevantExcludeList = GetMaskList(excludeLists[relevantListIndex]);

      for (int i = 0; i < relevantExcludeList.length; i++)
      {
        ht.put(relevantExcludeList[i], relevantExcludeList[i]);
      }
      return ht;
    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.loadExcludeListtoHashTab", ex);
    }

  }

  /**
   * splits the list by the delimiter into the expected number of strings,
   * all of them empty when the number of delimiters does not match
   **/
  public static String[] GetStringTokens(String sList,
                                         String delimiter,
                                         int numberOfExpectedStrings)
  {

    // Example with delimiter "|" and 3 expected strings: "a|b|c" passes the count check and gives
    // [a, b, c]; "a|b" has one delimiter instead of two and gives ["", "", ""]; null or "" gives
    // all empty strings without a log entry.
    String[] result = new String[numberOfExpectedStrings];

    int numExpectedDelimiters = numberOfExpectedStrings - 1;

    if (sList == null)
    {
      sList = "";
    }
    // Validate the number of delimiters in the list
    // We do it by running indexOf on the list with the delimiter which moves forward
    // every delimiter found, and stops when there isn't one
    int counter = -1;
    int index = 0;
    int tempIndex = 0;

    // counter starts at -1 and the loop runs once more than there are matches, so it ends equal to
    // the number of non-overlapping occurrences: "a|b|c" finds index 1, then 3, then -1, leaving
    // counter at 2.
    while (index != -1)
    {
      index = sList.indexOf(delimiter, tempIndex);
      tempIndex = index + delimiter.length();
      counter++;
    }

    // A non-empty list with the wrong count is logged at level 3 but nothing is thrown; the caller
    // still gets all empty strings.
    if (counter != numExpectedDelimiters && sList.length() != 0)
    {
      String message = "The list is not valid: " + sList;

      rLogger.log(3,
                  "3580069",
                  new Object[]
                  {
                  message});

    }

    if ( (counter == 0 && numExpectedDelimiters != 0) ||
        counter != numExpectedDelimiters)
    {
      for (int i = 0; i < numberOfExpectedStrings; i++)
      {
        result[i] = "";
      }
    } else
    {
      int beg = 0, end = 0;

      // Cuts one substring per expected delimiter, moving beg past each one; the text after the
      // last delimiter is the final string and may be empty, so "a|b|" with 3 expected gives [a,
      // b, ""].
      for (int i = 0; i < numExpectedDelimiters; i++)
      {
        end = sList.indexOf(delimiter, beg);
        result[i] = sList.substring(beg, end);
        beg = end += delimiter.length();
      }
      result[numExpectedDelimiters] = sList.substring(beg, sList.length());
    }
    return result;
  }

  /**
   * builds a response with the server and instance exclude lists
   */
  public XMLDocument buildAgentsServerInstance(XMLDocument inDoc, ResultSet rs) throws PssException
  {
    // Answers with one row holding segments 1 and 2 of a three-segment EXCLUDE_LIST as
    // SERVER_EXCLUDE_LIST and INSTANCE_EXCLUDE_LIST; segment 0 is the one
    // buildAgentsInstallationtypes reads.
    ArrayList<String> columnNameArray = new ArrayList<String> ();
    ArrayList<List<String>> valuesListArray = new ArrayList<List<String>> ();
    ArrayList<String> rowsArray = new ArrayList<String> ();

    columnNameArray.add("SERVER_EXCLUDE_LIST");
    columnNameArray.add("INSTANCE_EXCLUDE_LIST");

    String excludeList;
    try
    {
      // Reads only the first row; an SQL error here becomes PssException 21077 rather than the
      // 21012 used elsewhere in this class.
      rs.next();
      excludeList = rs.getString(rs.findColumn("EXCLUDE_LIST"));
    } catch (SQLException s)
    {
      throw new PssException(21077, "XmlBuilder.buildAgentsServerInstance",
                             "get EXCLUDE_LIST");
    }

    String[] excludeLists = GetStringTokens(excludeList, excludeDelimiter, 3);

    //add the exclude lists to the row
    rowsArray.add(excludeLists[1]);
    rowsArray.add(excludeLists[2]);

    //create list of rows
    valuesListArray.add(rowsArray);

    //return the answer
    return buildRowsetINIResponse(inDoc, columnNameArray, valuesListArray, 0);
  }

  /**
   * sets the translated string of the code field into the code string field
   */
  public void translateCodeInXML(Element xmlRow, String fieldCode, String fieldCodeString) throws
      PssException
  {

    try
    {
      // from XML, get the code & code string of both installation code & product code
      Element xmlCodeStr = xmlRow.getChild(fieldCodeString);
      // The code text is looked up in the UiMessageConstants held by FocalController, and the
      // result is appended to the code string element; a missing field element fails and is
      // rethrown as PssException 21012, which ends the caller's whole row loop.
      String code = xmlRow.getChild(fieldCode).getText();

      // from UIConstantsObject get the correct string...
      UiMessageConstants uim = FocalController.getUiMessageConstants();
      String translatedCodeString  = uim.getConstant(code);

      //... and set the value in the xml
      xmlCodeStr.addContent(translatedCodeString);
    } catch (Exception ex)
    {
      throw new PssException(21012, "xmlbuilder.translateCodeInXML", ex);
    }
  }

  /**
   * builds the global alerts status of the focal point
   */
  public void i3Status(XMLDocument outDoc, ResultSet rs, int requestId, boolean isSitemap) throws
      PssException
  {
    // Maps the four global indicator ids to element names under i3-global-alerts; an id outside
    // these four keeps the name from the previous row, because the switch has no default.
    final int FocalPoints_Metric = 20901;
    final int Agents_Metric = 20902;
    final int Processes_Metric = 20903;
    final int Licenses_Metric = 20904;

    buildPrefix(outDoc);

    XMLElement xmlRequest = null;
    XMLElement xmlResponse = null;
    XMLElement xmlGroup = null;
    XMLElement xmlIndicator = null;
    XMLElement xmlError = null;
    XMLElement xmlErrorCode = null;
    XMLElement xmlErrorDesc = null;

    xmlGroup = (XMLElement) outDoc.createElement("i3-global-alerts");

    // In sitemap mode the alerts go inside the document's existing request element, which must be
    // present; otherwise they go under a new element named responses, not response, carrying the
    // request id.
    if (isSitemap)
    {
      xmlRequest = getElementByName(outDoc, "request");
      xmlRequest.appendChild(xmlGroup);
    } else
    {
      XMLElement xmlRoot = getElementByName(outDoc, "root");
      xmlResponse = (XMLElement) outDoc.createElement("responses");
      xmlResponse.setAttribute("id", Integer.toString(requestId));
      xmlRoot.appendChild(xmlResponse);
      xmlResponse.appendChild(xmlGroup);
    }

    int indicatorID = 0;
    String metricName = null;
    String metricAlert = null;
    boolean isEmpty = true;

    try
    {
      if (rs!=null)
      {
      while (rs.next())
      {
        isEmpty = false;
        indicatorID = rs.getInt(rs.findColumn("INDICATOR_ID"));
        metricAlert = rs.getString(rs.findColumn("ALERT"));

        switch (indicatorID)
        {
          case FocalPoints_Metric:
            metricName = "focals";
            break;
          case Agents_Metric:
            metricName = "agents";
            break;
          case Processes_Metric:
            metricName = "processes";
            break;
          case Licenses_Metric:
            metricName = "licenses";
            break;
        }
        setNode(outDoc, xmlGroup, xmlIndicator, metricName, metricAlert);
      }
      }

      // The error element follows the metric elements: code 2133 plus a description when no row
      // was read, a null rs included; otherwise code 0, and xmlBuildStatus becomes true.
      xmlError = (XMLElement) outDoc.createElement("error");
      xmlGroup.appendChild(xmlError);

      if (isEmpty)
      {
        setNode(outDoc, xmlError, xmlErrorCode, "code", "2133");
        setNode(outDoc, xmlError, xmlErrorDesc, "description",
                "Alerts FocalPoint error - ResultSet returned empty");
      } else
      {
        setNode(outDoc, xmlError, xmlErrorCode, "code", "0");
        xmlBuildStatus = true;
      }
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.i3Status", e);
    }
  }

  /**
   * builds the events table, limited to the total items when displaying samples
   */
  public void EventViewer(XMLDocument outDoc, int requestId, ResultSet rs, Elements element) throws
      PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    // counter counts emitted rows. When display_type is "samples" the loop stops once counter
    // reaches element.total_items, so 5 gives at most 5 rows; total_items is parsed only in that
    // mode, and otherwise every row is emitted.
    boolean gotTitles = false;
    boolean limitSamples = false;
    int counter = 0;

    xmlResponse.setAttribute("timestamp", element.timestamp);
    if(element.display_type.equalsIgnoreCase("samples")){
      limitSamples = true;
    }
    try
    {
      XMLElement xmlTable = (XMLElement) outDoc.createElement("table");
      xmlResponse.appendChild(xmlTable);

      if (rs!=null)
      {
      while (rs.next())
      {
        if (!gotTitles)
        {
          // Titles and column kinds are written once, on the first row, so an empty result leaves
          // the table without them and the response gets status NO_VALUES_FOUND.
          xmlTable.setAttribute("columns", ALERT_TITLE + SEPARATOR + DATE_TITLE +
                                SEPARATOR + METRIC_TITLE + SEPARATOR +
                                INSTANCE_TITLE + SEPARATOR + VALUE_TITLE +
                                SEPARATOR + UNIT_TITLE);

          xmlTable.setAttribute("col_attrs", IMAGE_TABLE_COL + "," +
                                DATE_TABLE_COL + "," + TEXT_TABLE_COL +
                                "," + TEXT_TABLE_COL + "," + TEXT_TABLE_COL +
                                "," + NUMBER_TABLE_COL + "," + TEXT_TABLE_COL);
          gotTitles = true;
        }
        XMLElement xmlRow = (XMLElement) outDoc.createElement("row");
        int alertStatus = rs.getInt(rs.findColumn("alert")); 
        int displayType = rs.getInt(rs.findColumn("display_type"));
        // Display type 2 raises alert level 2 to 3 for this row: alert 2 with display_type 2 is
        // sent as 3, while alert 2 with display_type 1 stays 2.
        if(alertStatus == 2 && displayType == 2){
          alertStatus = 3; 
        }
        // Each row's value is alert^|^sampling time in epoch milliseconds^|^metric name^|^server
        // cell^|^value^|^units, where the metric name is indicator_name for UDF_GROUP rows and
        // METRIC_PREFIX + id + METRIC_SUFFIX for all others.
        String serverMachineName = rs.getString(rs.findColumn("server_machine_name"));
        String instanceName = rs.getString(rs.findColumn("instance_name"));
        String serverAndInstanceName = null;
        // Machine and instance share one cell: equal names, ignoring case, appear once, as
        // "srv1^|^", and different names appear as "srv1(db1)^|^".
        if (serverMachineName.equalsIgnoreCase(instanceName)) {
        	serverAndInstanceName = instanceName + SEPARATOR;
        } else {
        	serverAndInstanceName = serverMachineName + "(" + instanceName + ")" + SEPARATOR;
        }
        
        // serverAndInstanceName already ends with a separator
        if (rs.getString(rs.findColumn("group_id")).equals(Integer.toString(UDF_GROUP)))
          xmlRow.setAttribute("value",
                              alertStatus +
               		 				SEPARATOR +
               		 				Long.toString(rs.getTimestamp(rs.findColumn("sampling_date")).getTime()) +
               		 				SEPARATOR +
               		 				rs.getString(rs.findColumn("indicator_name")) + 
               		 				SEPARATOR +
               		 				serverAndInstanceName +
               		 				rs.getString(rs.findColumn("value")) +
               		 				SEPARATOR +
               		 				rs.getString(rs.findColumn("metric_units_text_id")));
          else
            xmlRow.setAttribute("value",
                              alertStatus +
               		 				SEPARATOR +
               		 				Long.toString(rs.getTimestamp(rs.findColumn("sampling_date")).getTime()) +
               		 				SEPARATOR +
               		 				METRIC_PREFIX + rs.getString(rs.findColumn("indicator_id")) + METRIC_SUFFIX + 
               		 				SEPARATOR +
               		 				serverAndInstanceName +
               		 				rs.getString(rs.findColumn("value")) +
               		 				SEPARATOR +
               		 				rs.getString(rs.findColumn("metric_units_text_id")));
        xmlTable.appendChild(xmlRow);
        counter++;
        if (limitSamples && counter >= Integer.parseInt(element.total_items))
          break;      
      }
      }

      if (counter == 0)
      {
        xmlResponse.setAttribute("status", NO_VALUES_FOUND);
      }
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.EventViewer", e);
    }

  }

  /**
   * builds the indicators of a node with all their column values
   */
  public void initKm(XMLDocument outDoc, int requestId, ResultSet rs, String node_id) throws
      PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    XMLElement xmlIndicator = null;
    XMLElement xmlAttribute = null;
    xmlResponse.setAttribute("node_id", node_id);

    int numOfIndicators = 0;
    // Every indicator gets a top_n child holding Util.topN, read once per call.
    String top_n = String.valueOf(Util.topN);

    try
    {
      if (rs!=null)
      {
      while (rs.next())
      {
        xmlIndicator = (XMLElement) outDoc.createElement("indicator");
        xmlIndicator.setAttribute("id", rs.getString(rs.findColumn("indicator_id")));
        xmlResponse.appendChild(xmlIndicator);
        // Each column except indicator_id becomes a child element named by the lower-cased column
        // name, so WARNING_THRESHOLD = 80 gives warning_threshold with text 80; NULL columns are
        // left out entirely instead of written as empty elements.
        for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++)
        {
          if (!rs.getMetaData().getColumnName(j).equalsIgnoreCase("indicator_id"))
          {
            xmlAttribute = (XMLElement) outDoc.createElement(EnhancedString.lower(rs.getMetaData().getColumnName(j)));
            if (rs.getString(j) != null)
            {
              xmlAttribute.appendChild(outDoc.createTextNode(rs.getString(j)));
              xmlIndicator.appendChild(xmlAttribute);
            }
          }
        }
        setNode(outDoc, xmlIndicator, xmlAttribute, "top_n", top_n);
        numOfIndicators++;
      }
      }
      // count is the number of indicator elements, 0 for an empty or null result, and the build is
      // marked complete in that case too.
      xmlResponse.setAttribute("count", Integer.toString(numOfIndicators));
      xmlBuildStatus = true;
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.initKm", e);
    }

  }

  /**
   * builds a run program request
   */
  public static String getRunProgramRequest(String program)
  {
    // Built by plain string concatenation with request id 109, so program "x" gives <root><request
    // id="109"><program>x</program></request></root>.
    String request =
        "<root><request id=\"109\"><program>" + program + "</program></request></root>";
    return request;
  }

  /**
   * builds the response of an entered sample
   */
  public void sampleEntered(XMLDocument outDoc, int responseId, String description, String installation_id) throws
      PssException
  {
    // setResponse and setDescription act on the same response element, so it ends up holding id,
    // desc and installation_id together.
    buildPrefix(outDoc);
    setResponse(outDoc, responseId);
    setDescription(outDoc, description);

    XMLElement xmlResponse = getElementByName(outDoc, "response");
    xmlResponse.setAttribute("installation_id", installation_id);
  }

  /**
   * builds the groups and indicators of the metric tab
   */
  public void MetricTab(XMLDocument outDoc, ResultSet rs, int requestId) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlGroup = null;
    XMLElement xmlIndicator = null;
    XMLElement xmlField = null;
    int currentGroup = 0;
    int prevGroup = 0;
    String currentInd = "";
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    boolean isEmpty = true;
    String sample_using = null;

    try
    {
      if (rs!=null)
      {
      while (rs.next())
      {
        isEmpty = false;
        currentGroup = rs.getInt(rs.findColumn("group_id"));

        // Groups are detected by a change in group_id from the previous row, so rows must arrive
        // sorted by group; prevGroup starts at 0, so the first row opens a group unless its
        // group_id is 0.
        if (currentGroup != prevGroup)
        {
          xmlGroup = (XMLElement) outDoc.createElement("group");
          xmlResponse.appendChild(xmlGroup);
          xmlGroup.setAttribute("id", Integer.toString(currentGroup));
          xmlGroup.setAttribute("name",
                                GROUP_PREFIX + Integer.toString(currentGroup));
        }

        currentInd = rs.getString(rs.findColumn("indicator_id"));
        // A row with a null indicator_id still opens its group, so a group can appear with no
        // indicators.
        if (currentInd != null)
        {
          xmlIndicator = (XMLElement) outDoc.createElement("indicator");
          xmlGroup.appendChild(xmlIndicator);
          xmlIndicator.setAttribute("id", currentInd);
          // if group is user defined the name should be the real name
          if (currentGroup == UDF_GROUP)
          {
            xmlIndicator.setAttribute("name",
                                      rs.getString(rs.findColumn("indicator_name")));
          } else
          {
            xmlIndicator.setAttribute("name",
                                      METRIC_PREFIX + currentInd + METRIC_SUFFIX);
          }
          xmlIndicator.setAttribute("explanation",
                                    rs.getString(rs.findColumn("explanation")));
          xmlIndicator.setAttribute("indicator_type",
                                    rs.getString(rs.findColumn("indicator_type")));
          xmlIndicator.setAttribute("is_list",
                                    rs.getString(rs.findColumn("is_list")));
        }
        prevGroup = currentGroup;

        // For request 1101, sample_using and, for UDF_REGULAR indicators, the program fields go
        // straight under the response once per row, so a multi-row result repeats these elements.
        if (requestId == 1101)
        {
          //check if indicator's type is UDF_REGULAR
          if (rs.getString(rs.findColumn("indicator_type")).
              equalsIgnoreCase("UDF_REGULAR"))
          {
            sample_using = "program";
          } else
          {
            sample_using = "none";
          }
          setNode(outDoc, xmlResponse, xmlField, "sample_using", sample_using);
          if (sample_using.equalsIgnoreCase("program"))
          {
            setNode(outDoc, xmlResponse, xmlField, "data_source", rs.getString(rs.findColumn("data_source")));
            setNode(outDoc, xmlResponse, xmlField, "program", rs.getString(rs.findColumn("program")));
            setNode(outDoc, xmlResponse, xmlField, "is_list", rs.getString(rs.findColumn("is_list")));
            setNode(outDoc, xmlResponse, xmlField, "reversed_threshold", rs.getString(rs.findColumn("reversed_threshold")));
          }
        }
      }
      }
      // The empty-result PssException is thrown inside the try, so the catch rewraps it with the
      // same code.
      if (isEmpty)
      {
        throw new PssException(21012, "xmlbuilder.MetricTab",
                               "Internal error - ResultSet returned empty");
      } else
      {
        xmlBuildStatus = true;
      }
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.MetricTab", e);
    }
  }

  /**
   * SampleTab
   * @param outDoc XMLDocument
   * @param rs ResultSet
   */
  public void SampleTab(XMLDocument outDoc, ResultSet rs, int requestId) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    XMLElement xmlFields = null;
    XMLElement xmlField = null;
    boolean isEmpty = true;

    try
    {
      if (rs!=null)
      {
      if (rs.next())
      {
        isEmpty = false;

        xmlFields = (XMLElement) outDoc.createElement("fields");
        xmlResponse.appendChild(xmlFields);

        setNode(outDoc, xmlFields, xmlField, "is_enabled",
                rs.getString(rs.findColumn("is_enabled")));

        setNode(outDoc, xmlFields, xmlField, "ignore_planned_downtime",
                rs.getString(rs.findColumn("ignore_planned_downtime")));

        setNode(outDoc, xmlFields, xmlField, "timing_base",
                rs.getString(rs.findColumn("timing_base")));

        setNode(outDoc, xmlFields, xmlField, "sample_rate",
                rs.getString(rs.findColumn("sampling_rate")));

        // setAttribute finds sample_rate by name in the whole document, which is the element
        // setNode just added as long as the document held none before; units is fixed to minutes.
        setAttribute(outDoc, xmlField, "sample_rate", "enabled",
                     rs.getString(rs.findColumn("enable_sampling_rate")));

        setAttribute(outDoc, xmlField, "sample_rate", "units", "minutes");

        setNode(outDoc, xmlFields, xmlField, "sample_period",
                rs.getString(rs.findColumn("sampling_period")));

        setAttribute(outDoc, xmlField, "sample_period", "enabled",
                     rs.getString(rs.findColumn("enable_sampling_period")));

        setAttribute(outDoc, xmlField, "sample_period", "units", "minutes");
      }  
      }
      if (isEmpty)
      {
        throw new PssException(21012, "xmlbuilder.SampleTab",
                               "Internal error - ResultSet returned empty");
      }  
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.SampleTab", e);
    }

  }

  /**
   * ThresholdTab
   * @param outDoc XMLDocument
   * @param rs ResultSet
   */
  public void ThresholdTab(XMLDocument outDoc, ResultSet rs, int requestId) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    XMLElement xmlFields = null;
    XMLElement xmlField = null;
    String is_important = "N";
    boolean isEmpty = true;

    try
    {
      if (rs!=null)
      {
      if (rs.next())
      {
        isEmpty = false;

        xmlFields = (XMLElement) outDoc.createElement("fields");
        xmlResponse.appendChild(xmlFields);

        // A display_type of exactly "2" marks the metric important (Y); any other value gives N.
        if (rs.getString(rs.findColumn("display_type")).equals("2"))
        {
          is_important = "Y";
        }
        setNode(outDoc, xmlFields, xmlField, "is_important", is_important);

        setNode(outDoc, xmlFields, xmlField, "warning_threshold",
                rs.getString(rs.findColumn("warning_threshold")));

        setAttribute(outDoc, xmlField, "warning_threshold", "enabled",
                     rs.getString(rs.findColumn("enable_thresholds")));

        setAttribute(outDoc, xmlField, "warning_threshold", "units",
                     rs.getString(rs.findColumn("metric_units_text_id")));

        // range is min_threshold and max_threshold joined by a comma, so 0 and 100 give "0,100";
        // the same range and units go on both threshold elements.
        setAttribute(outDoc, xmlField, "warning_threshold", "range",
                     rs.getString(rs.findColumn("min_threshold")) + "," +
                     rs.getString(rs.findColumn("max_threshold")));

        setNode(outDoc, xmlFields, xmlField, "severe_threshold",
                rs.getString(rs.findColumn("critical_threshold")));

        setAttribute(outDoc, xmlField, "severe_threshold", "enabled",
                     rs.getString(rs.findColumn("enable_thresholds")));

        setAttribute(outDoc, xmlField, "severe_threshold", "units",
                     rs.getString(rs.findColumn("metric_units_text_id")));

        setAttribute(outDoc, xmlField, "severe_threshold", "range",
                     rs.getString(rs.findColumn("min_threshold")) + "," +
                     rs.getString(rs.findColumn("max_threshold")));

        setNode(outDoc, xmlFields, xmlField, "include_list",
                rs.getString(rs.findColumn("include_list")));

        setAttribute(outDoc, xmlField, "include_list", "enabled",
                     rs.getString(rs.findColumn("enable_filtering_lists")));

        setNode(outDoc, xmlFields, xmlField, "exclude_list",
                rs.getString(rs.findColumn("exclude_list")));

        setAttribute(outDoc, xmlField, "exclude_list", "enabled",
                     rs.getString(rs.findColumn("enable_filtering_lists")));

        String min_value = rs.getString(rs.findColumn("min_value_to_sample"));

        // min_value_to_sample must be an integer string: zero or negative is sent as empty text,
        // so -1 becomes "", and non-numeric or NULL text throws NumberFormatException, which
        // becomes PssException.
        if (Integer.valueOf(min_value).intValue() <= 0)
        {
          min_value = "";
        }

        setNode(outDoc, xmlFields, xmlField, "min_value_to_sample", min_value);

        setAttribute(outDoc, xmlField, "min_value_to_sample", "enabled",
                     rs.getString(rs.findColumn("enable_min_value")));

        setAttribute(outDoc, xmlField, "min_value_to_sample", "units",
                     rs.getString(rs.findColumn("min_value_text_id")));

      }   
      }
      if (isEmpty)
      {
        throw new PssException(21012, "xmlbuilder.ThresholdTab",
                               "Internal error - ResultSet returned empty");
      } else
      {
        xmlBuildStatus = true;
      }  

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.ThresholdTab", e);
    }

  }

  /**
   * builds the thresholds of a parent metric; the first row is the parent,
   * the other rows are its son metrics
   */
  public void ThresholdTabParent(XMLDocument outDoc, ResultSet rs, int requestId) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    XMLElement xmlFields = null;
    XMLElement xmlField = null;
    XMLElement xmlParent = null;
    XMLElement xmlRow = null;
    String is_important = "N";
    boolean isEmpty = true;
    boolean isParent = true;

    try
    {
      // fields and parent_metric_table are created before any row is read, so they appear in
      // outDoc even when the result is empty and the method then throws.
      xmlFields = (XMLElement) outDoc.createElement("fields");
      xmlResponse.appendChild(xmlFields);

      xmlParent = (XMLElement) outDoc.createElement("parent_metric_table");
      xmlFields.appendChild(xmlParent);
      xmlParent.setAttribute("columns", ENABLED_TITLE + SEPARATOR +
  	        METRIC_TITLE + SEPARATOR + WARNING_TITLE +
  	        SEPARATOR + UNIT_TITLE + SEPARATOR + CRITICAL_TITLE +
  	        SEPARATOR + UNIT_TITLE);
      if (rs!=null)
      {
      while (rs.next())
      {
        // The first row describes the parent metric and fills the shared fields; every later row
        // is one son metric and becomes a row of parent_metric_table.
        if (isParent)
        {
          isEmpty = false;
          if (rs.getString(rs.findColumn("display_type")).equals("2"))
          {
            is_important = "Y";
          }
          setNode(outDoc, xmlFields, xmlField, "is_important", is_important);

          setNode(outDoc, xmlFields, xmlField, "include_list",
                  rs.getString(rs.findColumn("include_list")));

          setAttribute(outDoc, xmlField, "include_list", "enabled",
                       rs.getString(rs.findColumn("enable_filtering_lists")));

          setNode(outDoc, xmlFields, xmlField, "exclude_list",
                  rs.getString(rs.findColumn("exclude_list")));

          setAttribute(outDoc, xmlField, "exclude_list", "enabled",
                       rs.getString(rs.findColumn("enable_filtering_lists")));

          String min_value = rs.getString(rs.findColumn("min_value_to_sample"));

          if (Integer.valueOf(min_value).intValue() <= 0)
          {
            min_value = "";
          }

          setNode(outDoc, xmlFields, xmlField, "min_value_to_sample", min_value);

          setAttribute(outDoc, xmlField, "min_value_to_sample", "enabled",
                       rs.getString(rs.findColumn("enable_min_value")));

          setAttribute(outDoc, xmlField, "min_value_to_sample", "units",
                       rs.getString(rs.findColumn("min_value_text_id")));
          isParent = false;
        } else
        {
          xmlRow = (XMLElement) outDoc.createElement("row");
          xmlRow.setAttribute("id", rs.getString(rs.findColumn("indicator_id")));
          // Son row cells follow the six titles set above: is_enabled^|^metric
          // name^|^warning^|^units^|^critical^|^units, where the metric name is METRIC_PREFIX + id
          // + METRIC_SUFFIX, so id 7 gives "~470".
          xmlRow.setAttribute("value",
                              rs.getString(rs.findColumn("is_enabled")) +
                              SEPARATOR +
                              METRIC_PREFIX + rs.getString(rs.findColumn("indicator_id")) + METRIC_SUFFIX +
                              SEPARATOR +
                              rs.getString(rs.findColumn("warning_threshold")) +
                              SEPARATOR +
                              rs.getString(rs.findColumn("metric_units_text_id")) +
                              SEPARATOR +
                              rs.getString(rs.findColumn("critical_threshold")) +
                              SEPARATOR +
                              rs.getString(rs.findColumn("metric_units_text_id")));
          xmlRow.setAttribute("range",
                        rs.getString(rs.findColumn("min_threshold")) + "," +
                        rs.getString(rs.findColumn("max_threshold")));
          xmlParent.appendChild(xmlRow);
        }
      }
      }

      if (isEmpty)
      {
        throw new PssException(21012,
                               "xmlbuilder.ThresholdTabParent",
                               "Internal error - ResultSet returned empty");
      }
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.ThresholdTabParent", e);
    }
  }

  /**
   * builds the actions of the metric by their type
   */
  public void ActionTab(XMLDocument outDoc, ResultSet rs, int requestId) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    XMLElement xmlFields = null;
    XMLElement xmlField = null;
    XMLElement xmlAction = null;
    String actionType = null;

    try
    {
      xmlFields = (XMLElement) outDoc.createElement("fields");
      xmlResponse.appendChild(xmlFields);

      if (rs!=null)
      {
      while (rs.next())
      {
        // Each row becomes one element chosen by action_type, ignoring case; types other than the
        // five below add nothing, and nothing here checks for an empty result.
        actionType = rs.getString(rs.findColumn("action_type"));

        if (actionType.equalsIgnoreCase("MAIL"))
        {
          xmlField = (XMLElement) outDoc.createElement("mail");
          xmlFields.appendChild(xmlField);

          setNode(outDoc, xmlField, xmlAction, "status", rs.getString(rs.findColumn("alert_status")));

          String lasting = rs.getString(rs.findColumn("lasting"));
          // Only mail actions turn a zero or negative lasting into empty text, and lasting must be
          // numeric here or the whole call fails; the other types copy lasting as read.
          if (Integer.valueOf(lasting).intValue() <= 0)
          {
            lasting = "";
          }

          setNode(outDoc, xmlField, xmlAction, "lasting", lasting);

          setNode(outDoc, xmlField, xmlAction, "to", rs.getString(rs.findColumn("parameters")));

          setNode(outDoc, xmlField, xmlAction, "message", rs.getString(rs.findColumn("text")));

        } else if (actionType.equalsIgnoreCase("MSGBOX"))
        {

          xmlField = (XMLElement) outDoc.createElement("messagebox");
          xmlFields.appendChild(xmlField);

          setNode(outDoc, xmlField, xmlAction, "status",
                  rs.getString(rs.findColumn("alert_status")));

          setNode(outDoc, xmlField, xmlAction, "lasting",
                  rs.getString(rs.findColumn("lasting")));

          setNode(outDoc, xmlField, xmlAction, "message",
                  rs.getString(rs.findColumn("text")));

        } else if (actionType.equalsIgnoreCase("PF_PROGRAM"))
        {

          // Both program types write a program element, told apart by run_location: FOCAL for
          // PF_PROGRAM and INSTANCE for PP_PROGRAM.
          xmlField = (XMLElement) outDoc.createElement("program");
          xmlFields.appendChild(xmlField);

          setNode(outDoc, xmlField, xmlAction, "status",
                  rs.getString(rs.findColumn("alert_status")));

          setNode(outDoc, xmlField, xmlAction, "lasting",
                  rs.getString(rs.findColumn("lasting")));

          setNode(outDoc, xmlField, xmlAction, "path",
                  rs.getString(rs.findColumn("text")));

          setNode(outDoc, xmlField, xmlAction, "run_location", "FOCAL");

        } else if (actionType.equalsIgnoreCase("PP_PROGRAM"))
        {

          xmlField = (XMLElement) outDoc.createElement("program");
          xmlFields.appendChild(xmlField);

          setNode(outDoc, xmlField, xmlAction, "status",
                  rs.getString(rs.findColumn("alert_status")));

          setNode(outDoc, xmlField, xmlAction, "lasting",
                  rs.getString(rs.findColumn("lasting")));

          setNode(outDoc, xmlField, xmlAction, "path",
                  rs.getString(rs.findColumn("text")));

          setNode(outDoc, xmlField, xmlAction, "run_location", "INSTANCE");

        } else if (actionType.equalsIgnoreCase("SNMP"))
        {

          xmlField = (XMLElement) outDoc.createElement("snmp");
          xmlFields.appendChild(xmlField);

          setNode(outDoc, xmlField, xmlAction, "status",
                  rs.getString(rs.findColumn("alert_status")));

          setNode(outDoc, xmlField, xmlAction, "lasting",
                  rs.getString(rs.findColumn("lasting")));

        }
      }
      }

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.ActionTab", e);
    }

  }

  /**
   * builds the values table of a metric; for a parent metric the titles are
   * taken from the parent row and a row is added for each son
   */
  public void ValuesTab(XMLDocument outDoc, ResultSet rs, int requestId, boolean isParent) throws PssException
  {
    // num_of_item_names and itemValue are set when the titles are written and reused for every
    // later row; until then they are 1 and "", which selects the one-name layout with a value
    // cell.
    int num_of_item_names = 1;
    int counter = 0;

    buildPrefix(outDoc);
    setResponse(outDoc, requestId);

    XMLElement xmlResponse = getElementByName(outDoc, "response");

    boolean gotTitles = false;
    boolean sonRow = true;
    boolean setDrill = false;
    String itemValue = "";

    try
    {
      XMLElement xmlTable = (XMLElement) outDoc.createElement("table");
      xmlResponse.appendChild(xmlTable);

      if (rs!=null)
      {
      while (rs.next())
      {
        if (!isParent)
        {

          // Non-parent mode: the first row supplies the response attributes, with the sample range
          // formatted in GMT, and the table titles; every row, the first one included, also
          // becomes a table row.
          if (!gotTitles)
          {
            xmlResponse.setAttribute("product_code", rs.getString(rs.findColumn("product_type")));
            xmlResponse.setAttribute("installation_code", rs.getString(rs.findColumn("installation_type")));
            xmlResponse.setAttribute("start_time", getAnsiFormat(rs.getTimestamp(rs.findColumn("SAMPLE_RANGE_START_TIME")).getTime()));
            xmlResponse.setAttribute("end_time", getAnsiFormat(rs.getTimestamp(rs.findColumn("SAMPLE_RANGE_END_TIME")).getTime()));

            itemValue = rs.getString(rs.findColumn("item_value_text_id"));
            num_of_item_names = rs.getInt(rs.findColumn("num_of_item_names"));

            // An item_value_text_id holding the text NULL, in any case, means no value column, so
            // titles and rows both omit the value cell. num_of_item_names picks 1, 2 or 3 name
            // columns; other counts write no title attributes and rows without a value attribute.
            if (!itemValue.equalsIgnoreCase("NULL"))
            {
              switch (num_of_item_names)
              {
                case 1:
                  // One name column plus a value: four columns (checkbox, name, value, alert) with
                  // one col_width entry each, and the table sorts on column 2.
                  xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                        itemValue + "^|^" +
                                        ALERT_TITLE);

                  xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,3,1");
                  xmlTable.setAttribute("db_column", "");
                  xmlTable.setAttribute("item_column", "1");
                  xmlTable.setAttribute("sort_column", "2");
                  xmlTable.setAttribute("col_width", "13,57,17,13");

                  break;

                case 2:
                  xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                        itemValue + "^|^" +
                                        ALERT_TITLE);
                  xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,3,1");
                  xmlTable.setAttribute("db_column", "1");
                  xmlTable.setAttribute("item_column", "2");
                  xmlTable.setAttribute("sort_column", "3");
                  xmlTable.setAttribute("col_width", "13,20,37,17,13");

                  break;

                case 3:
                  xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id3")) + "^|^" +
                                        itemValue + "^|^" +
                                        ALERT_TITLE);
                  xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,0,3,1");
                  xmlTable.setAttribute("item_column", "1");
                  xmlTable.setAttribute("sort_column", "2");
                  xmlTable.setAttribute("col_width", "13,15,15,27,17,13");


                 break;

              }
            }

            else
            {
              switch (num_of_item_names)
              {
                case 1:
                  xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                        ALERT_TITLE);

                  xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,1");
                  xmlTable.setAttribute("db_column", "");
                  xmlTable.setAttribute("item_column", "1");
                  xmlTable.setAttribute("sort_column", "2");
                  xmlTable.setAttribute("col_width", "13,76,13");

                  break;

                case 2:
                  xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                        ALERT_TITLE);

                  xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,1");
                  xmlTable.setAttribute("db_column", "1");
                  xmlTable.setAttribute("item_column", "2");
                  xmlTable.setAttribute("sort_column", "3");
                  xmlTable.setAttribute("col_width", "13,20,56,13");

                  break;
                case 3:
                  xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                        rs.getString(rs.findColumn("item_name_text_id3")) + "^|^" +
                                        ALERT_TITLE);
                  xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,0,1");
                  xmlTable.setAttribute("item_column", "1");
                  xmlTable.setAttribute("sort_column", "2");
                  xmlTable.setAttribute("col_width", "13,20,20,36,13");

                  break;
              }
            }
            gotTitles = true;
          }
          XMLElement xmlRow = (XMLElement) outDoc.createElement("row");

          if (!itemValue.equalsIgnoreCase("NULL"))
          {
            switch (num_of_item_names)
            {
              case 1:
                // Row cells mirror the titles, and the leading SEPARATOR leaves the
                // CHECKBOX_TABLE_COL cell empty: item_name cpu, value 90 and alert 2 give
                // "^|^cpu^|^90^|^2".
                xmlRow.setAttribute("value",
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("value")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("alert")));

                break;

              case 2:
                xmlRow.setAttribute("value",
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name2")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("value")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("alert")));
                break;
              case 3:
                xmlRow.setAttribute("value",
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name2")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name3")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("value")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("alert")));
                break;
            }
          } else
          {
            switch (num_of_item_names)
            {
              case 1:
                xmlRow.setAttribute("value",
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("alert")));

                break;

              case 2:
                xmlRow.setAttribute("value",
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name2")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("alert")));
                break;
              case 3:
                xmlRow.setAttribute("value",
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name2")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("item_name3")) +
                                    SEPARATOR +
                                    rs.getString(rs.findColumn("alert")));

                break;

            }

          }
          xmlRow.setAttribute("drill_down_category", rs.getString(rs.findColumn("drill_down_category")));
          xmlRow.setAttribute("drill_down_tab", rs.getString(rs.findColumn("drill_down_tab")));
          xmlRow.setAttribute("drill_down_sort", rs.getString(rs.findColumn("drill_down_sort")));

          // update table of values

          xmlTable.appendChild(xmlRow);
          counter++;
        				            
        } else // isParent
        {

          // Parent mode: rows are scanned until one whose indicator_type starts with PARENT,
          // ignoring case; that row supplies the titles, which add an ITEM_TYPE_TITLE column, and
          // it is not written as a table row because sonRow is cleared for it alone.
          if (!gotTitles)
          {
            if (EnhancedString.upper(rs.getString(rs.findColumn("indicator_type"))).
                startsWith("PARENT"))
            {
              itemValue = rs.getString(rs.findColumn("item_value_text_id"));
              num_of_item_names = rs.getInt(rs.findColumn("num_of_item_names"));

              if (!itemValue.equalsIgnoreCase("NULL"))
              {
                switch (num_of_item_names)
                {
                  case 1:
                    xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                          ITEM_TYPE_TITLE + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                          itemValue + "^|^" +
                                          ALERT_TITLE);
                    xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,3,1");
                    xmlTable.setAttribute("db_column", "");
                    xmlTable.setAttribute("item_column", "2");
                    xmlTable.setAttribute("sort_column", "3");
                    xmlTable.setAttribute("col_width", "13,17,42,15,13");
                    break;

                  case 2:
                    xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                          ITEM_TYPE_TITLE + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                          itemValue + "^|^" +
                                          ALERT_TITLE);
                    xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,0,3,1");
                    xmlTable.setAttribute("db_column", "2");
                    xmlTable.setAttribute("item_column", "3");
                    xmlTable.setAttribute("sort_column", "4");
                    xmlTable.setAttribute("col_width", "13,17,18,24,15,13");
                    break;

                  case 3:
                    xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                          ITEM_TYPE_TITLE + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id3")) + "^|^" +
                                          itemValue + "^|^" +
                                          ALERT_TITLE);
                    xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,0,0,3,1");
                    xmlTable.setAttribute("item_column", "2");
                    xmlTable.setAttribute("sort_column", "3");
                    xmlTable.setAttribute("col_width", "13,17,12,12,18,15,13");
                    break;

                }
              } else
              {
                switch (num_of_item_names)
                {
                  case 1:
                    xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                          ITEM_TYPE_TITLE + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                          ALERT_TITLE);
                    xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,1");
                    xmlTable.setAttribute("db_column", "");
                    xmlTable.setAttribute("item_column", "2");
                    xmlTable.setAttribute("sort_column", "3");
                    xmlTable.setAttribute("col_width", "13,17,57,13");
                    break;

                  case 2:
                    xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                          ITEM_TYPE_TITLE + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                          ALERT_TITLE);
                    xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,1");
                    xmlTable.setAttribute("db_column", "2");
                    xmlTable.setAttribute("item_column", "3");
                    xmlTable.setAttribute("sort_column", "4");
                    xmlTable.setAttribute("col_width", "13,17,20,37,13");
                    break;

                  case 3:
                    xmlTable.setAttribute("columns", INDEPTH_TITLE + "^|^" +
                                          ITEM_TYPE_TITLE + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id")) + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id2")) + "^|^" +
                                          rs.getString(rs.findColumn("item_name_text_id3")) + "^|^" +
                                          ALERT_TITLE);

                    xmlTable.setAttribute("col_attrs", CHECKBOX_TABLE_COL + ",0,0,1");
                    xmlTable.setAttribute("item_column", "2");
                    xmlTable.setAttribute("sort_column", "3");
                    xmlTable.setAttribute("col_width", "13,17,15,15,27,13");
                    break;
                }
              }
              gotTitles = true;
              sonRow = false;
            }
          }

          // Every row except the title row is a son row; the first one also supplies the response
          // attributes. Son rows put item_name_text_id in the item type cell ahead of the name,
          // value and alert cells.
          if (sonRow)
          {

            if (!setDrill)
            {
              xmlResponse.setAttribute("product_code", rs.getString(rs.findColumn("product_type")));
              xmlResponse.setAttribute("installation_code", rs.getString(rs.findColumn("installation_type")));
              xmlResponse.setAttribute("start_time", getAnsiFormat(rs.getTimestamp(rs.findColumn("SAMPLE_RANGE_START_TIME")).getTime()));
              xmlResponse.setAttribute("end_time", getAnsiFormat(rs.getTimestamp(rs.findColumn("SAMPLE_RANGE_END_TIME")).getTime()));
              setDrill = true;
            }

            XMLElement xmlRow = (XMLElement) outDoc.createElement("row");

            if (!itemValue.equalsIgnoreCase("NULL"))
            {
              switch (num_of_item_names)
              {
                case 1:
                  xmlRow.setAttribute("value",
                                      SEPARATOR + rs.getString(rs.findColumn("item_name_text_id")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name")) +
                                      SEPARATOR + rs.getString(rs.findColumn("value")) +
                                      SEPARATOR + rs.getString(rs.findColumn("alert")));
                  break;

                case 2:
                  xmlRow.setAttribute("value",
                                      SEPARATOR + rs.getString(rs.findColumn("item_name_text_id")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name2")) +
                                      SEPARATOR + rs.getString(rs.findColumn("value")) +
                                      SEPARATOR + rs.getString(rs.findColumn("alert")));
                  break;
                case 3:
                  xmlRow.setAttribute("value",
                                      SEPARATOR + rs.getString(rs.findColumn("item_name_text_id")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name2")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name3")) +
                                      SEPARATOR + rs.getString(rs.findColumn("value")) +
                                      SEPARATOR + rs.getString(rs.findColumn("alert")));
                  break;
              }
            } else
            {
              switch (num_of_item_names)
              {
                case 1:
                  xmlRow.setAttribute("value",
                                      SEPARATOR + rs.getString(rs.findColumn("item_name_text_id")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name")) +
                                      SEPARATOR + rs.getString(rs.findColumn("alert")));

                  break;

                case 2:
                  xmlRow.setAttribute("value",
                                      SEPARATOR + rs.getString(rs.findColumn("item_name_text_id")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name2")) +
                                      SEPARATOR + rs.getString(rs.findColumn("alert")));
                  break;
                case 3:
                  xmlRow.setAttribute("value",
                                      SEPARATOR + rs.getString(rs.findColumn("item_name_text_id")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name2")) +
                                      SEPARATOR + rs.getString(rs.findColumn("item_name3")) +
                                      SEPARATOR + rs.getString(rs.findColumn("alert")));
                  break;
              }
            }
            xmlRow.setAttribute("drill_down_category", rs.getString(rs.findColumn("drill_down_category")));
            xmlRow.setAttribute("drill_down_tab", rs.getString(rs.findColumn("drill_down_tab")));
            xmlRow.setAttribute("drill_down_sort", rs.getString(rs.findColumn("drill_down_sort")));
            // update table of values
            xmlTable.appendChild(xmlRow);
            counter++;
          }
          // Reset after each row so only the single title row is skipped.
          sonRow = true;
        }
      }
      }
      // counter counts table rows only, so a parent-mode result holding just the parent row still
      // gets status NO_VALUES_FOUND.
      if (counter == 0)
      {
        xmlResponse.setAttribute("status", NO_VALUES_FOUND);
      }
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.ValuesTab", e);
    }
  }

  /**
   * builds the graph of the metric with a set of points for each indicator
   */
  public void GraphTab(XMLDocument outDoc, ResultSet rs, int requestId, boolean isParent) throws PssException
  {

    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    XMLElement xmlGraph = null;
    XMLElement xmlSet = null;
    XMLElement xmlPoint = null;
    boolean gotTitles = false;
    String current = "";
    String previous = "";
    int counter = 0;
    long endTime = 0;
    long startTime = 0;

    try
    {
      xmlGraph = (XMLElement) outDoc.createElement("graph");
      xmlResponse.appendChild(xmlGraph);
      if (rs!=null)
      {
      while (rs.next())
      {
        // The first row supplies the response drill-down attributes and the graph settings;
        // baseline is min_threshold,max_threshold, so 0 and 100 give "0,100", and format is fixed
        // to serial.
        if (!gotTitles)
        {
          xmlResponse.setAttribute("product_code", rs.getString(rs.findColumn("product_type")));
          xmlResponse.setAttribute("installation_code", rs.getString(rs.findColumn("installation_type")));
          xmlResponse.setAttribute("drill_down_category", rs.getString(rs.findColumn("drill_down_category")));
          xmlResponse.setAttribute("drill_down_tab", rs.getString(rs.findColumn("drill_down_tab")));
          xmlResponse.setAttribute("drill_down_sort", rs.getString(rs.findColumn("drill_down_sort")));

          xmlGraph.setAttribute("type", rs.getString(rs.findColumn("graph_type")));
          xmlGraph.setAttribute("unitX", "");
          xmlGraph.setAttribute("unitY",
                                rs.getString(rs.findColumn("metric_units_text_id")));
          xmlGraph.setAttribute("baseline", rs.getString(rs.findColumn("min_threshold")) + "," +
                                rs.getString(rs.findColumn("max_threshold")));

          xmlGraph.setAttribute("format", "serial");

          gotTitles = true;
        }

        current = rs.getString(rs.findColumn("indicator_id"));

        // A new set starts whenever indicator_id differs from the previous row's, so rows must be
        // grouped by indicator; each point goes into the latest set in row order.
        if (!current.equals(previous))
        {
          xmlSet = (XMLElement) outDoc.createElement("set");
          xmlGraph.appendChild(xmlSet);

          if (rs.getString(rs.findColumn("group_id")).equals(Integer.toString(UDF_GROUP)))
          {
            xmlSet.setAttribute("name", rs.getString(rs.findColumn("indicator_name")));
          } else
          {
            xmlSet.setAttribute("name",
                                METRIC_PREFIX +
                                rs.getString(rs.findColumn("indicator_id")) +
                                METRIC_SUFFIX);
          }
        }

        xmlPoint = (XMLElement) outDoc.createElement("point");
        // Each point is named by its sampling time in epoch milliseconds and carries the value
        // text as read.
        xmlPoint.setAttribute("name", Long.toString(rs.getTimestamp(rs.findColumn("sampling_date")).getTime()));

        xmlPoint.setAttribute("value", rs.getString(rs.findColumn("value")));

        xmlSet.appendChild(xmlPoint);

        // Overwritten on every row, so the response's start_time and end_time come from the last
        // row read.
        startTime = rs.getTimestamp(rs.findColumn("SAMPLE_RANGE_START_TIME")).getTime();
        endTime = rs.getTimestamp(rs.findColumn("SAMPLE_RANGE_END_TIME")).getTime();

        previous = current;

        counter++;
      }
      // Written whenever rs is not null, so an empty result gets both times formatted from 0, next
      // to status NO_VALUES_FOUND.
      xmlResponse.setAttribute("start_time", getAnsiFormat(startTime));
      xmlResponse.setAttribute("end_time", getAnsiFormat(endTime));

      }
      if (counter == 0)
      {
        xmlResponse.setAttribute("status", NO_VALUES_FOUND);
      }
    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.ValuesTab", e);
    }
  }

  /**
   * sendActions
   * @param outDoc XMLDocument
   * @param rs ResultSet
   */
  public void sendActions(XMLDocument outDoc, int requestId, ResultSet rs, Elements element) throws PssException
  {
    // Creates its response element directly instead of through setResponse, so a document that
    // already has a response gets a second one; buildPrefix only has to run before the root
    // lookup.
    XMLElement xmlResponse = (XMLElement) outDoc.createElement("response");
    xmlResponse.setAttribute("id", Integer.toString(requestId));

    buildPrefix(outDoc);
    XMLElement xmlRoot = getElementByName(outDoc, "root");
    xmlRoot.appendChild(xmlResponse);
    xmlResponse.setAttribute("timestamp", element.actual_sample_time);


    XMLElement xmlAction = null;

    try
    {
      if (rs!=null)
      {
      while (rs.next())
      {
        xmlAction = (XMLElement) outDoc.createElement("action");

        // Every non-null column becomes an attribute named by the lower-cased column name;
        // sampling_date is then overwritten with epoch milliseconds, and the text column is also
        // copied into the element body.
        for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++)
        {
          if (rs.getString(j) != null)
          {
            xmlAction.setAttribute(EnhancedString.lower(rs.
                getMetaData().getColumnName(j)), rs.getString(j));
          }
        }
        xmlAction.setAttribute("sampling_date",
                               Long.toString(rs.getTimestamp(rs.findColumn("sampling_date")).getTime()));
        String msg = rs.getString(rs.findColumn("text"));
        if(msg != null) {
        	xmlAction.appendChild(outDoc.createTextNode(msg));
        }

        xmlResponse.appendChild(xmlAction);
      }
      }
      // Marked complete even when rs is null or empty.
      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.sendActions", e);
    }
  }

  /**
   * builds the response of an action test
   */
  public void testActions(XMLDocument outDoc, int requestId) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    // No result set is involved; the response only gets a fixed desc.
    xmlResponse.setAttribute("desc", "run action test");

  }

  /**
   * builds the heat diagram of groups, indicators and instances;
   * returns false when there is no data or only the default node
   */
  public boolean HeatDiagram(XMLDocument outDoc, int requestId, ResultSet rs, Elements element) throws PssException
  {
    buildPrefix(outDoc);
    setResponse(outDoc, requestId);
    XMLElement xmlResponse = getElementByName(outDoc, "response");
    // add basic data
    xmlResponse.setAttribute("technology_id", element.technology_id);
    xmlResponse.setAttribute("apptier_id", element.apptier_id);
    xmlResponse.setAttribute("timestamp", element.timestamp);
    xmlResponse.setAttribute("sort", element.sort);

    // pre* hold the previous row and curr* the current one; an indicator or group is written only
    // when the next row's ids differ, using the pre* values, and the last pending pair is written
    // after the loop from the curr* values.
    int preGroupID = 0;
    int currGroupID = 0;
    int preIndID = 0;
    int currIndID = 0;
    int currInstanceID = 0;
    long currNodeId = 0;
    String preIndicatorName = "";
    String currIndicatorName = "";
    String currInstanceName = "";
    String preIsList = "";
    String currIsList = "";
    String preIndicatorType = "";
    String currIndicatorType = "";
    String preProductType = "";
    String currProductType = "";
    String preReversedThreshold = "";
    String currReversedThreshold = "";
    String isImportant = "";
    // Stays true only while every row has node_id -99; when no row has another node the method
    // returns false.
    boolean isDefaultNode = true;

    // line stays -1 until a row is read, so -1 after the loop means the result was empty.
    int line = -1;
    // One pending element of each kind exists at a time: xmlInd collects the indicator being read
    // and xmlGroup the indicators of the group being read, replaced by fresh elements once
    // written.
    XMLElement xmlInstance = (XMLElement) outDoc.createElement("instance");
    XMLElement xmlGroup = (XMLElement) outDoc.createElement("group");
    XMLElement xmlInd = (XMLElement) outDoc.createElement("indicator");
    // arrMatrix holds one line per distinct instance_id in order of first appearance, and arrNames
    // holds that instance's display name at the same line.
    long[][] arrMatrix = initArray();
    String[] arrNames = initNameArray();
    
    // column locations in the result set
    int groupIdColumn = -1;
    int indicatorIdColumn = -1;
    int indicatorNameColumn = -1;
    int nodeIdColumn = -1;
    int instanceIdColumn = -1;
    int instanceNameColumn = -1;
    int machineNameColumn = -1;
    int isListColumn = -1;
    int indicatorTypeColumn = -1;
    int productTypeColumn = -1;
    int reversedThresholdColumn = -1;

    try
    {
      if (rs!=null)
      {
      while (rs.next())
      {
      	// first define all the column locations
      	if(groupIdColumn == -1) {
      		// findColumn runs once, on the first row, and the indexes are reused for every later
      		// row.
      		groupIdColumn = rs.findColumn("group_id");
      		indicatorIdColumn = rs.findColumn("indicator_id");
      		indicatorNameColumn = rs.findColumn("indicator_name");
      		nodeIdColumn = rs.findColumn("node_id");
      		instanceIdColumn = rs.findColumn("instance_id");
      		instanceNameColumn = rs.findColumn("instance_name");
      		machineNameColumn = rs.findColumn("server_machine_name");
      		isListColumn = rs.findColumn("is_list");
      		indicatorTypeColumn = rs.findColumn("indicator_type");
      		productTypeColumn = rs.findColumn("product_type");
      		reversedThresholdColumn = rs.findColumn("reversed_threshold");      		
      	}
      	
        currGroupID = rs.getInt(groupIdColumn);
        currIndID = rs.getInt(indicatorIdColumn);
        if (currGroupID == UDF_GROUP)
        {
          currIndicatorName = rs.getString(indicatorNameColumn);
        } else
        {
          currIndicatorName = METRIC_PREFIX + Integer.toString(
              currIndID) + METRIC_SUFFIX;
        }
        currInstanceID = rs.getInt(instanceIdColumn);
        currNodeId = rs.getLong(nodeIdColumn);

        if (isDefaultNode && currNodeId != -99)
        {
          isDefaultNode = false;
        }
        // An instance named default, in any case, gets no display name; others show as
        // machine^|^instance, so srv1 and db1 give "srv1^|^db1".
        if (rs.getString(instanceNameColumn).equalsIgnoreCase("default"))
        {
          currInstanceName = "";
        } else
        {
          currInstanceName = rs.getString(machineNameColumn) + SEPARATOR + rs.getString(instanceNameColumn);
        }
        currIsList = rs.getString(isListColumn);
        currIndicatorType = rs.getString(indicatorTypeColumn);
        currProductType = rs.getString(productTypeColumn);
        currReversedThreshold = rs.getString(reversedThresholdColumn);

        // Nothing is written for the first row, since preGroupID and preIndID both start at 0.
        if (preGroupID != 0 && preIndID != 0)
        {
          // A group change closes both the previous indicator and the previous group: the
          // indicator goes into the group, the group into the response, and fresh elements start
          // for the new group.
          if (preGroupID != currGroupID)
          {
            xmlInd.setAttribute("id", Integer.toString(preIndID));
            xmlInd.setAttribute("name", preIndicatorName);

            // is_important and node_id are comma lists with one entry per instance seen so far in
            // the whole result, as arrMatrix is never cleared; since only the instance and node
            // columns are written, is_important reads like "-1,-1" after two instances.
            isImportant = getStringArray(arrMatrix, LOC_INDICATOR_DISPLAY);

            xmlInd.setAttribute("is_important", isImportant);
            xmlInd.setAttribute("indicator_type", preIndicatorType);
            xmlInd.setAttribute("product_type", preProductType);
            xmlInd.setAttribute("reversed_threshold", preReversedThreshold);

            xmlInd.setAttribute("is_list", preIsList);

            xmlInd.setAttribute("node_id", getStringArray(arrMatrix, LOC_NODE_ID));

            // then set the group
            xmlGroup.setAttribute("id", Integer.toString(preGroupID));
            xmlGroup.setAttribute("name", GROUP_PREFIX + Integer.toString(preGroupID));

            xmlGroup.setAttribute("is_important", getStringArray(arrMatrix, LOC_GROUP_DISPLAY));

            xmlResponse.appendChild(xmlGroup);

            xmlGroup.appendChild(xmlInd);
            xmlInd = (XMLElement) outDoc.createElement("indicator");
            xmlGroup = (XMLElement) outDoc.createElement("group");

            // When the group changes to UDF_GROUP + 1 from a group other than UDF_GROUP, an empty
            // group with id UDF_GROUP is appended after the one just closed; of its two
            // is_important values the second, from getUdfArray, is kept: one -1 per named instance
            // so far.
            if(currGroupID == UDF_GROUP + 1
                   && preGroupID != UDF_GROUP)
                 {
                   XMLElement xmlUdfGroup = (XMLElement) outDoc.createElement("group");
                   xmlUdfGroup.setAttribute("id", Integer.toString(UDF_GROUP));
                   xmlUdfGroup.setAttribute("name", GROUP_PREFIX + Integer.toString(UDF_GROUP));
                   xmlUdfGroup.setAttribute("is_important", getStringArray(arrMatrix, LOC_GROUP_DISPLAY));
                   xmlUdfGroup.setAttribute("is_important", getUdfArray(arrNames));

                   xmlResponse.appendChild(xmlUdfGroup); // append empty udf group
                 }

          } else if (preIndID != currIndID)
          {
            // then set the indicator only !!
       				xmlInd.setAttribute("id", Integer.toString(preIndID));
            xmlInd.setAttribute("name", preIndicatorName);

            isImportant = getStringArray(arrMatrix, LOC_INDICATOR_DISPLAY);
            xmlInd.setAttribute("is_important", isImportant);
            xmlInd.setAttribute("indicator_type", preIndicatorType);
            xmlInd.setAttribute("product_type", preProductType);
            xmlInd.setAttribute("reversed_threshold", preReversedThreshold);
            xmlInd.setAttribute("is_list", preIsList);
            xmlInd.setAttribute("node_id", getStringArray(arrMatrix, LOC_NODE_ID));

            // Within the same group the finished indicator joins the pending group element, which
            // reaches the response only when the group closes or the loop ends.
            xmlGroup.appendChild(xmlInd);
            xmlInd = (XMLElement) outDoc.createElement("indicator");
          }
        }
        // Records the instance and its latest node_id in arrMatrix; the returned line also indexes
        // arrNames, so a later name for the same instance overwrites the earlier one.
        line = getLocation(arrMatrix, currInstanceID, currNodeId);

        if (!currInstanceName.equals(""))
        {
          arrNames[line] = currInstanceName;
        }

        preGroupID = currGroupID;
        preIndID = currIndID;
        preIndicatorName = currIndicatorName;
        preIsList = currIsList;
        preIndicatorType = currIndicatorType;
        preProductType = currProductType;
        preReversedThreshold = currReversedThreshold;
      }
      }

      // if the node is empty
      if (line == -1 || isDefaultNode)
      {
        // Both cases return false before xmlBuildStatus is set; groups already appended stay in
        // outDoc.
        return false;
      }

      // Writes the last indicator and group from the curr* values, since the loop closes an
      // element only when a following row differs.
      if (currGroupID != 0)
      {
        xmlInd.setAttribute("id", Integer.toString(currIndID));
        xmlInd.setAttribute("name", currIndicatorName);
        isImportant = getStringArray(arrMatrix, LOC_INDICATOR_DISPLAY);

        xmlInd.setAttribute("is_important", isImportant);
        xmlInd.setAttribute("indicator_type", currIndicatorType);
        xmlInd.setAttribute("product_type", currProductType);
        xmlInd.setAttribute("reversed_threshold", currReversedThreshold);

        xmlInd.setAttribute("is_list", currIsList);

        xmlInd.setAttribute("node_id", getStringArray(arrMatrix, LOC_NODE_ID));

        xmlGroup.setAttribute("id", Integer.toString(currGroupID));
        xmlGroup.setAttribute("name", GROUP_PREFIX + Integer.toString(currGroupID));

        xmlGroup.setAttribute("is_important", getStringArray(arrMatrix, LOC_GROUP_DISPLAY));
        xmlResponse.appendChild(xmlGroup); // append the last group
        xmlGroup.appendChild(xmlInd);
      }

      // The instance element lists instance ids in arrMatrix order and the names from arrNames;
      // names stop at the first line without one, as getStringArray(String[]) does.
      xmlResponse.appendChild(xmlInstance);

      xmlInstance.setAttribute("ids", getStringArray(arrMatrix, LOC_INSTANCE_ID));
      xmlInstance.setAttribute("names", getStringArray(arrNames));
      xmlBuildStatus = true;

    } catch (Exception e)
    {
      // Any exception, a missing column included, ends in false rather than PssException, leaving
      // a partly built outDoc.
      return false;
    }

    return true;
  }

  /**
   * returns the line of the instance in the matrix, adding the instance
   * if it is new, and stores its node id
   */
  private int getLocation(long[][] arrAlert, int instanceId, long node) throws
      PssException
  {
    // Linear scan that returns the line already holding instanceId or claims the first free line
    // (-1) for it; lines fill from 0 without gaps. With all MAX_NODES lines taken by other
    // instances, line stays -1 and the indexing below throws ArrayIndexOutOfBoundsException.
    int line = -1;

    for (int j = 0; j < arrAlert.length; j++)
    {
      if (arrAlert[j][LOC_INSTANCE_ID] == instanceId)
      {
        line = j;
        break;
      } else if (arrAlert[j][LOC_INSTANCE_ID] == -1)
      {
        arrAlert[j][LOC_INSTANCE_ID] = instanceId;
        line = j;
        break;
      }
    }

    // The node column is overwritten on every call, so each line keeps the node of the last row
    // for that instance.
    arrAlert[line][LOC_NODE_ID] = node;

    return line;
  }

  // 0 - instance id, 1 - node id

  /**
   * creates the matrix with all the cells set to -1
   */
  private long[][] initArray()
  {
    // MAX_NODES lines of LOC_GROUP_NUMBER + 1 columns, every cell -1; a -1 in LOC_INSTANCE_ID
    // marks a free line.
    long[][] larr = new long[MAX_NODES][LOC_GROUP_NUMBER + 1];
    for (int i = 0; i < larr.length; i++)
    {
      for (int j = 0; j <= LOC_GROUP_NUMBER; j++)
      {
        larr[i][j] = -1;
      }
    }

    return larr;
  }

  /**
   * creates the instance names array with empty names
   */
  private String[] initNameArray()
  {
    // Empty strings mark lines with no name; getStringArray(String[]) and getUdfArray stop at the
    // first one.
    String[] arrName = new String[MAX_NODES];
    for (int i = 0; i < arrName.length; i++)
    {
      arrName[i] = "";
    }

    return arrName;
  }

  /**
   * joins the names up to the first empty one with commas
   */
  private String getStringArray(String[] arr)
  {
    String tmp = "";

    // Joins entries up to the first empty one, so [a, b, "", c] gives "a,b"; substring(1) drops
    // the comma added before the first entry.
    for (int i = 0; i < arr.length && arr[i].compareTo("") != 0; i++)
    {
      tmp = tmp + "," + arr[i];
    }

    if (tmp.length() > 0)
    {
      return tmp.substring(1);
    } else
    {
      return tmp;
    }
  }

  /**
   * joins the column of all the used lines with commas
   */
  private String getStringArray(long[][] arr, int col)
  {
    String tmp = "";

    // Walks the used lines, which end at the first free one, and joins column col, so instances 5
    // and 9 give "5,9" for LOC_INSTANCE_ID.
    for (int i = 0; i < arr.length && arr[i][LOC_INSTANCE_ID] != -1; i++)
    {
      tmp = tmp + "," + Long.toString(arr[i][col]);
    }

    if (tmp.length() > 0)
    {
      return tmp.substring(1);
    } else
    {
      return tmp;
    }
  }

  /**
   * returns -1 for every named instance, joined with commas
   */
  private String getUdfArray(String[] arr)
  {
    String tmp = "";

    // Counts entries up to the first empty one and emits that many -1 values, so three names give
    // "-1,-1,-1".
    for (int i = 0; i < arr.length && arr[i].compareTo("") != 0; i++)
    {
      tmp = tmp + "," + Long.toString( -1);
    }

    if (tmp.length() > 0)
    {
      return tmp.substring(1);
    } else
    {
      return tmp;
    }
  }

  /**
   * formats the date in GMT
   */
  public String getAnsiFormat(long date)
  {
    // Delegates to PsDateFormat.formatGMT with a millisecond timestamp; ValuesTab and GraphTab use
    // it for start_time and end_time.
    return PsDateFormat.formatGMT(date);
  }

  /**
   * builds an error document with the message of the id
   */
  public XMLDocument xmlErr(XMLDocument OutErr, int id)
  {
    // Fetches the message by the id's decimal text through Util.GetMessage and writes it into
    // OutErr.
    return xmlErr(OutErr, id, Util.GetMessage(String.valueOf(id)));
  }

  public XMLDocument xmlErr(int id)
  {
    // Takes the message from Util.PulseMessage under the id's decimal text and builds a fresh
    // error document.
    return xmlErr(id, Util.PulseMessage.get(Integer.toString(id)).toString());
  }

  public XMLDocument xmlErr(int id, Exception ex, XMLDocument InDoc)
  {
    // Prefers the localized message, then getMessage, then empty; an empty text is later replaced
    // by the stored message for id in xmlErr(XMLDocument, int, String).
    String strErr = "";

    strErr = ex.getLocalizedMessage();

    if (strErr == null || strErr.length() == 0)
    {
      strErr = ex.getMessage();
    }

    if (strErr == null)
    {
      strErr = "";
    }

    StringWriter strBuffw = new StringWriter();

    // InDoc is printed only to log the request at finer level; a print failure is logged with the
    // id and message, and the error document is still built.
    try
    {
      InDoc.print(new PrintWriter(strBuffw));
    } catch (Exception e)
    {
      rLogger.log(2, "3585002",
                  new Object[]
                  {
                  new Integer(id),
                  strErr},
                  e);
    }

    if(rLogger.finerActive())
    {
      rLogger.finer("3585003: XML request: " + strBuffw + "\nException: " +
                    strErr);
    }

    return xmlErr(id, strErr);
  }

  public XMLDocument xmlErr(int id, Exception ex)
  {
    String strErr = "";

    strErr = ex.getLocalizedMessage();

    if (strErr == null || strErr.length() == 0)
    {
      strErr = ex.getMessage();
    }

    if (strErr == null)
    {
      strErr = "";
    }

    return xmlErr(id, strErr);
  }

  public XMLDocument xmlErr(XMLDocument OutErr, int id, String sError)
  {
    // Appends a new root, so OutErr must have no document element yet; the result is root/error
    // with the id attribute and the trimmed message as text.
    OutErr.setVersion("1.0");
    OutErr.setEncoding("UTF-8");

    XMLElement xmlRoot = (XMLElement) OutErr.createElement("root");

    OutErr.appendChild(xmlRoot);

    XMLElement xmlErr = null;

    // An empty message falls back to the stored message for id through Util.GetMessage.
    if (sError.length()==0)
    	sError = Util.GetMessage(String.valueOf(id));

    xmlErr = (XMLElement) OutErr.createElement("error");
    xmlErr.setAttribute("id", Integer.toString(id));
    xmlErr.appendChild(OutErr.createTextNode(sError.trim()));
    xmlRoot.appendChild(xmlErr);

    return OutErr;
  }

  public XMLDocument xmlErr(int id, String sError)
  {
    XMLDocument OutErr = new XMLDocument();

    return xmlErr(OutErr, id, sError);
  }

  /**
   * appends a response element with the given id to the root
   */
  public void response(XMLDocument OutDoc, int iResponse)
  {
    // Needs an existing root, which this method does not create, and appends a new response even
    // when one is already there.
    XMLElement xmlRoot = getElementByName(OutDoc, "root");
    XMLElement xmlResponse = (XMLElement) OutDoc.createElement("response");
    xmlResponse.setAttribute("id", Integer.toString(iResponse));
    xmlRoot.appendChild(xmlResponse);
  }

  /**
   * stopResponse
   */
  public void stopResponse(XMLDocument outDoc, int iResponse)
  {
    // Same steps as getResponse: root first, then the response with the id.
    buildPrefix(outDoc);
    setResponse(outDoc, iResponse);
  }

  /**
   * lists the nodes of the result set as items of the response
   */
  public void ManualGetNodeId(XMLDocument OutDoc, ResultSet rs, int RequestId) throws PssException
  {
    // Needs a root already in OutDoc. Column positions for id and name are found on the first row
    // and reused; the response gets one item per row and a count, 0 for a null or empty result.
    int locationNodeId = -1;
    int locationNodeName = -1;

    try
    {
      XMLElement xmlRoot = getElementByName(OutDoc, "root");
      XMLElement xmlResponse = (XMLElement) OutDoc.createElement("response");
      xmlResponse.setAttribute("id", Integer.toString(RequestId));
      xmlRoot.appendChild(xmlResponse);
      XMLElement xmlItem = null;

      int count = 0;

      if (rs!=null)
      {
      while (rs.next())
      {
        if (locationNodeId == -1)
        {
          locationNodeId = rs.findColumn("id");
          locationNodeName = rs.findColumn("name");
        }
        xmlItem = (XMLElement) OutDoc.createElement("item");
        xmlItem.setAttribute("id", rs.getString(locationNodeId));
        xmlItem.setAttribute("name", rs.getString(locationNodeName));
        xmlResponse.appendChild(xmlItem);
        count++;
      }
      }

      xmlResponse.setAttribute("count", Integer.toString(count));

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.getNodeId", e);
    }
  }

  /**
   * parses a node list response, prints the nodes and returns their ids
   */
  public int[] ManualGetStringNodeId(String strDoc) throws PssException
  {
    try
    {
      XMLDocument inDoc = null;

      // Parses text in the form ManualGetNodeId writes, prints each item's id and name to standard
      // output, and returns the ids in document order; an id that is not an integer fails the call
      // with PssException.
      DOMParser objDom = new DOMParser();
      objDom.parse(new InputSource(new StringReader(strDoc.trim())));
      inDoc = objDom.getDocument();

      XMLElement xmlRoot = getElementByName(inDoc, "root");
      // Only the first response under root is read.
      XMLElement xmlRes = (XMLElement) xmlRoot.getChildrenByTagName("response").
          item(0);

      NodeList nl = xmlRes.getChildrenByTagName("item");

      System.out.println("node id" + '\t' + "node name");
      int[] arrNode = new int[nl.getLength()];

      for (int i = 0; i <= nl.getLength() - 1; i++)
      {
        XMLElement xmlItem = (XMLElement) nl.item(i);
        arrNode[i] = Integer.parseInt(xmlItem.getAttribute("id"));
        System.out.println(xmlItem.getAttribute("id") + '\t' +
                           xmlItem.getAttribute("name"));
      }

      if (arrNode.length > 0)
      {
        System.out.println("Chose node id do you wish to delete");
      }

      return arrNode;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.ManualGetStringNodeId", e);
    }
  }
  private XMLElement getElementByName(XMLDocument doc, String vFindElementName)
  {
    // First match in document order anywhere in the tree, or null when there is none, since
    // NodeList.item returns null past the end.
    NodeList nl = doc.getElementsByTagName(vFindElementName);
    return (XMLElement)nl.item(0);
  }

  /**
   * builds the users table and the privileges of the given user
   */
  public void respondAdminScreen(XMLDocument OutDoc, ResultSet rs, int RequestId, String UserId) throws
      PssException
  {
    try
    {
      // Needs root to exist already. Each user becomes a table row of name^|^admin_privilege, and
      // the row whose id equals UserId also adds a user element with that privilege directly under
      // the response.
      XMLElement xmlRoot = getElementByName(OutDoc, "root");
      XMLElement xmlResponse = (XMLElement) OutDoc.createElement("response");
      xmlResponse.setAttribute("id", Integer.toString(RequestId));
      xmlRoot.appendChild(xmlResponse);

      // create a table element
      XMLElement xmlTable = (XMLElement) OutDoc.createElement("table");
      xmlTable.setAttribute("columns", "user name" + SEPARATOR +
                            "admin privileges");
      xmlTable.setAttribute("columns_width", "40" + SEPARATOR + "20");
      xmlResponse.appendChild(xmlTable);

      while (rs!=null && rs.next())
      {
        // create row element
        XMLElement xmlRow = (XMLElement) OutDoc.createElement("row");

        // Exact, case-sensitive comparison of the id text.
        if (rs.getString(rs.findColumn("id")).equals(UserId))
        {
          XMLElement xmlUsr = (XMLElement) OutDoc.createElement("user");
          xmlUsr.setAttribute("id", UserId);
          xmlUsr.setAttribute("admin",
                              rs.getString(rs.findColumn("admin_privilege")));
          xmlResponse.appendChild(xmlUsr);
        }

        xmlRow.setAttribute("value",
                            rs.getString(rs.findColumn("name")) + SEPARATOR +
                            rs.getString(rs.findColumn("admin_privilege")));

        xmlRow.setAttribute("user_id", rs.getString(rs.findColumn("id")));
        xmlTable.appendChild(xmlRow);
      }

      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.respondAdminScreen", e);
    }

  }

  /**
   * builds the list of the not selected nodes
   */
  public void displayNodes(XMLDocument OutDoc, ResultSet rs, int RequestId) throws
      PssException
  {
    try
    {
      // Needs root to exist already; each row becomes a node under not_selected, and the build is
      // marked complete even with no rows.
      XMLElement xmlRoot = getElementByName(OutDoc, "root");
      XMLElement xmlResponse = (XMLElement) OutDoc.createElement("response");
      xmlResponse.setAttribute("id", Integer.toString(RequestId));
      xmlRoot.appendChild(xmlResponse);

      XMLElement xmlNodes = (XMLElement) OutDoc.createElement("not_selected");
      xmlResponse.appendChild(xmlNodes);

      while (rs!=null && rs.next())
      {
        XMLElement xmlNode = (XMLElement) OutDoc.createElement("node");
        xmlNode.setAttribute("id", rs.getString(rs.findColumn("id")));
        xmlNode.setAttribute("name", rs.getString(rs.findColumn("name")));
        xmlNodes.appendChild(xmlNode);
      }

      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.respondAdminAction", e);
    }
  }

  /**
   * builds the table of node names and aliases
   */
  public void displayNodesUserProduct(XMLDocument OutDoc,
                                      ResultSet rs,
                                      int RequestId) throws PssException
  {
    try
    {
      XMLElement xmlRoot = getElementByName(OutDoc, "root");
      XMLElement xmlResponse = (XMLElement) OutDoc.createElement("response");
      xmlResponse.setAttribute("id", Integer.toString(RequestId));
      xmlRoot.appendChild(xmlResponse);

      XMLElement xmlNodes = (XMLElement) OutDoc.createElement("table");
      xmlNodes.setAttribute("columns", "node name" + SEPARATOR +
                            "node alias");
      xmlNodes.setAttribute("columns_width", "30" + SEPARATOR + "10");
      xmlResponse.appendChild(xmlNodes);

      while (rs!=null && rs.next())
      {
        XMLElement xmlNode = (XMLElement) OutDoc.createElement("row");
        // The name attribute holds two table cells, node_name^|^node_alias, for example
        // "n1^|^alias1".
        xmlNode.setAttribute("node_id", rs.getString(rs.findColumn("node_id")));
        // append node name and node alias
        String sName = rs.getString(rs.findColumn("node_name")) +
            SEPARATOR + rs.getString(rs.findColumn("node_alias"));
        xmlNode.setAttribute("name", sName);
        xmlNodes.appendChild(xmlNode);
      }

      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.respondAdminAction", e);
    }
  }

  /**
   * adds the name and admin privilege of the user to the response
   */
  public void displayUserDetails(XMLDocument OutDoc, ResultSet rs) throws PssException
  {
    try
    {
      // Uses only the first row and adds the user element to the first response in the document;
      // with no row nothing is added, but the build is still marked complete.
      if (rs!=null && rs.next())
      {
        // get response
        XMLElement xmlResponse = getElementByName(OutDoc, "response");

        // create user element
        XMLElement xmlUser = (XMLElement) OutDoc.createElement("user");
        xmlUser.setAttribute("name", rs.getString(rs.findColumn("name")));
        xmlUser.setAttribute("admin",
                             rs.getString(rs.findColumn("admin_privilege")));

        xmlResponse.appendChild(xmlUser);
      }

      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.displayUserDetails", e);
    }
  }

  /**
   * adds the selected nodes to the response
   */
  public void displayNodesSelected(XMLDocument OutDoc, ResultSet rs) throws
      PssException
  {
    try
    {
      // Relies on a response element made earlier, for instance by displayNodes or
      // respondAdminScreen; without one the null response makes the call fail with PssException.
      XMLElement xmlResponse = getElementByName(OutDoc, "response");
      XMLElement xmlNodes = (XMLElement) OutDoc.createElement("selected");
      xmlResponse.appendChild(xmlNodes);

      while (rs!=null && rs.next())
      {
        XMLElement xmlNode = (XMLElement) OutDoc.createElement("node");
        xmlNode.setAttribute("id", rs.getString(rs.findColumn("id")));
        xmlNode.setAttribute("name", rs.getString(rs.findColumn("name")));
        xmlNodes.appendChild(xmlNode);
      }
      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.displayNodesSelected", e);
    }
  }

  /**
   * builds the administrator response; request 44 also carries the user id
   */
  public void respondAdministrator(XMLDocument OutDoc, int RequestId, String val) throws
      PssException
  {
    try
    {
      XMLElement xmlRoot = getElementByName(OutDoc, "root");
      XMLElement xmlResponse = (XMLElement) OutDoc.createElement("response");
      xmlResponse.setAttribute("id", Integer.toString(RequestId));
      xmlRoot.appendChild(xmlResponse);

      // Only request 44 adds the user_id attribute; any other id gives a response carrying just
      // its id.
      switch (RequestId)
      {
        case 44:
          xmlResponse.setAttribute("user_id", val);
          break;
      }
      xmlBuildStatus = true;

    } catch (Exception e)
    {
      throw new PssException(21012, "xmlbuilder.displayNodesSelected", e);
    }
  }

} // END
