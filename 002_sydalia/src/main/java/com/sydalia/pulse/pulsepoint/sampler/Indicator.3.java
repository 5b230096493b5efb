package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.PsDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Indicator extends Task
{
	public String samplerName = "sampler name not initialized";
	public JKMNode parentNode;
	public int topN=50;
	public String[] includeList = new String[0];
	public String[] excludeList = new String[0];
	Hashtable<String, String> paramHash = new Hashtable<String, String>();
	String[][] currResultTable = (String[][]) null;
	/**
	 * Only the value "COMBINED" makes processXMLIntoRT read a totals rowset; every other value
	 * reads just the data rowset.
	 */
	private String processingType = "NONE"; // None/Combined (topn,totals)
	private String includeExcludeColumn;
	private String messageCode; // Stores the message code for the metric
	private boolean allowNoDataFound = false;
	private boolean noDataFound = false;
	private static LogServices m_logger = LogWizard.getLogger(
			"com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT", true);

	
	private String replaceMultipleDollarXmlLists(String srcStr)
	{
		// Parse string for occurances of the include list process parameter
		// replace with list of xml predicates
		int result = srcStr.indexOf("$MULTIPLE_XML_INCLUDE_LIST");
		String resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_XML_INCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// The product code "OR" takes the lower-case operators like and not-like; every other
			// product gets LIKE and NOTLIKE. An empty list replaces the placeholder with nothing.
			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) // the operator spelling depends on the product
			{
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>like</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ includeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			else
			{
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>LIKE</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ includeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			// Searching goes on in the text after the placeholder, so a list value that contains
			// the placeholder text is never expanded a second time.
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_XML_INCLUDE_LIST"
							.length()); // continue after '$MULTIPLE_XML_INCLUDE_LIST'
			result = srcStr
					.indexOf("$MULTIPLE_XML_INCLUDE_LIST");
		}
		
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		// Exclude placeholders are replaced only after every include placeholder is done, so the
		// include predicates are already in place in the string searched here.
		result = srcStr.indexOf("$MULTIPLE_XML_EXCLUDE_LIST");
		resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_XML_EXCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			if (parentNode.nodeProduct.equalsIgnoreCase("OR")) // the operator spelling depends on the product
			{
				for (int i = 0; i < excludeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>not-like</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ excludeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			else
			{
				for (int i = 0; i < excludeList.length; i++)
				{
					resultStr += "<predicate><first-arg arg-type=\"column\"><column name=\""
							+ includeExcludeColumn
							+ "\"/></first-arg>"
							+ "<operator>NOTLIKE</operator><second-arg arg-type=\"value\">"
							+ "<data>"
							+ excludeList[i]
							+ "</data></second-arg></predicate>";
				}
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_XML_EXCLUDE_LIST"
							.length()); // continue after '$MULTIPLE_XML_EXCLUDE_LIST'
			result = srcStr
					.indexOf("$MULTIPLE_XML_EXCLUDE_LIST");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		return srcStr;
	} // replaceMultipleDollarXmlLists Function

	public String getAnsiFormat(Date date)
	{

		// The date is formatted in GMT by PsDateFormat.
		return PsDateFormat.formatGMT(date);
	}

	private String getMaxItems(String srcStr)
	{
		// Parse string for occurances of the topN process parameter
		// replace with its value
		int result = srcStr.indexOf("@MAX_ITEMS");
		String resultStr = "";
		while (-1 != result) // while find(node,resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// Every @MAX_ITEMS is replaced with topN in decimal, for example 50 by default.
			int fetchRows = topN;
			resultStr += Integer.toString(fetchRows);

			srcStr = srcStr.substring(result
					+ ("@MAX_ITEMS").length());
			result = srcStr.indexOf("@MAX_ITEMS");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;
		return srcStr;
	} // getMaxItems

	private String getMaxDollarItems(String srcStr)
	{
		// Parse string for occurances of the topN process parameter
		// replace with its value
		int result = srcStr.indexOf("$MAX_ITEMS");
		String resultStr = "";
		while (-1 != result) // while find(node,resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// The same substitution as getMaxItems, for the $MAX_ITEMS spelling.
			int fetchRows = topN;
			resultStr += Integer.toString(fetchRows);
			srcStr = srcStr.substring(result
					+ ("$MAX_ITEMS").length());
			result = srcStr.indexOf("$MAX_ITEMS");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;
		return srcStr;
	} // getMaxDollarItems

	private String replaceMultipleLists(String srcStr)
	{
		// Parse string for occurances of the include list process parameter
		// replace with list of attribute according to the predefined convention
		int result = srcStr.indexOf("@MULTIPLE_INCLUDE_LIST");
		String resultStr = "";
		while (-1 != result) // while find('@MULTIPLE_INCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// " 1=1 " keeps the SQL valid when the include list is empty. With entries the result
			// is " 1=1  AND (1=0  OR col LIKE 'a' OR col LIKE 'b') ", where the leading 1=0 lets
			// every entry start with OR.
			resultStr += " 1=1 "; // temporary to avoid continous 'or' clauses

			if (0 < includeList.length)
			{
				resultStr += " AND (1=0 ";
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += " OR " + includeExcludeColumn + " LIKE '"
							+ quoteSqlLiteral(includeList[i]) + "'";
				}
				resultStr += ") ";
			}
			srcStr = srcStr.substring(result
					+ "@MULTIPLE_INCLUDE_LIST".length()); // continue after '@MULTIPLE_INCLUDE_LIST'
			result = srcStr
					.indexOf("@MULTIPLE_INCLUDE_LIST");
		}

		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		result = srcStr.indexOf("@MULTIPLE_EXCLUDE_LIST");
		resultStr = "";
		while (-1 != result) // while find('@MULTIPLE_EXCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			// " 1=1 " gives each NOT LIKE clause an AND to attach to; with an empty exclude list
			// only the always-true " 1=1 " is left.
			resultStr += " 1=1 "; // temporary to ease following ands
			for (int i = 0; i < excludeList.length; i++)
			{
				resultStr += " AND " + includeExcludeColumn + " NOT LIKE '"
						+ quoteSqlLiteral(excludeList[i]) + "'";
			}
			srcStr = srcStr.substring(result
					+ "@MULTIPLE_EXCLUDE_LIST".length()); // continue after '@MULTIPLE_EXCLUDE_LIST'

			result = srcStr
					.indexOf("@MULTIPLE_EXCLUDE_LIST");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		return srcStr;
	} // replaceMultipleLists Function

	private String replaceMultipleDollarLists(String srcStr)
	{
		// Parse string for occurances of the include list process parameter
		// replace with list of attribute according to the predefined convention
		int result = srcStr.indexOf("$MULTIPLE_INCLUDE_LIST");
		String resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_INCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			resultStr += " 1=1 "; // temporary to avoid continous 'or' clauses

			if (0 < includeList.length)
			{
				resultStr += " AND (1=0 ";
				for (int i = 0; i < includeList.length; i++)
				{
					resultStr += " OR " + includeExcludeColumn + " LIKE '"
							+ quoteSqlLiteral(includeList[i]) + "'";
				}
				resultStr += ") ";
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_INCLUDE_LIST"
							.length()); // continue after '$MULTIPLE_INCLUDE_LIST'
			result = srcStr
					.indexOf("$MULTIPLE_INCLUDE_LIST");
		}

		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;

		result = srcStr.indexOf("$MULTIPLE_EXCLUDE_LIST");
		resultStr = "";
		while (-1 != result) // while find('$MULTIPLE_EXCLUDE_LIST',resultStr)
		{
			resultStr = resultStr + srcStr.substring(0,result);
			resultStr += " 1=1 "; // temporary to ease following ands
			for (int i = 0; i < excludeList.length; i++)
			{
				resultStr += " AND " + includeExcludeColumn + " NOT LIKE '"
						+ quoteSqlLiteral(excludeList[i]) + "'";
			}
			srcStr = srcStr.substring(result
					+ "$MULTIPLE_EXCLUDE_LIST".length()); // continue after '$MULTIPLE_EXCLUDE_LIST'

			result = srcStr.indexOf("$MULTIPLE_EXCLUDE_LIST");
		}
		resultStr = resultStr + srcStr; // Finally
		srcStr = resultStr;
		return srcStr;
	} // replaceMultipleDollarLists Function

	/**
	 * A null value stays null and is then written as the text null inside the quotes.
	 */
	private static String quoteSqlLiteral(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

	/**
	 * Joins the values with ';', for example {"a","b"} gives "a;b"; an empty array gives "".
	 */
	private String getString(String[] srcStr)
	{
		String result = "";
		for (int i = 0; i < srcStr.length; i++)
		{
			if (0 == i)
				result = result + srcStr[i];
			else
				result = result + ";" + srcStr[i];
		}
		return result;
	}

	public String sampleIndicatorByApiForAgentStats()
	{
		// The sample time and range are set, and the APIs prepared, before the send, because the
		// converted api XML is built from that state.
		setActualSampleTime(Util.getI3CommonTime());
		setSamplingRange();
		prepareApis();

		sampleIndicatorByApi();

		// The first cell of the first non-empty row is returned; "1" is returned when there is no
		// table or every row is empty, and also when sampling failed and left the table null.
		if (currResultTable != null && currResultTable.length > 0)
		{
			for (int i = 0; i < currResultTable.length; i++)
			{
				if (currResultTable[i].length > 0)
					return currResultTable[i][0];
			}
		}
		return "1";
	}

	/**
	 * Sample endpoints according to api
	 * 
	 * @return the result flag (ok,failure,timeout etc..)
	 */
	private int sampleIndicatorByApi()
	{
		// /////////////////////////////////////////////////////
		// converts the api to the correct xml
		// /////////////////////////////////////////////////////
		String xmlOut = getConvertedApi();
		System.out.println("--in sampleindicatorbyapi xmlout is " + xmlOut);
		Document xmlDoc;
		int[] sendRecieveFlags = new int[]
		{ 0 };

		if (m_logger.finerActive())
		{
			m_logger.finer("3520133:" + samplerName
					+ ":Sending sample api xml:" + xmlOut);
		}

		/*
		 * We first try to communicate with the product if the product port is
		 * zero we get the port from the controller
		 */
		if (0 == parentNode.nodeProductPort)
		{
			try
			{
				if (m_logger.finerActive())
				{
					m_logger.finer("3520134:" + samplerName
							+ ":product port is 0. Get new port data ");
				}
				parentNode.nodeProductPort = Util
						.getProductPort(parentNode.nodeProduct);
				if (m_logger.finerActive())
				{
					m_logger.finer("3520135:" + samplerName
							+ ":new port recieved for product-"
							+ parentNode.nodeProduct + " is-"
							+ parentNode.nodeProductPort);
				}
			} catch (CommunicationException e)
			{
				m_logger.log(2, "3520136", new Object[]{samplerName, parentNode.nodeProduct}, 
						parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			}
		}

		/* Send the xml to the product in order to get the metric*/
		xmlDoc = Util.sendAndRecieveXml(messageCode, parentNode.pulsePointServer,
				parentNode.nodeProductPort, xmlOut, getLoadConfig()
						.getTimeout(), parentNode.nodeProduct, sendRecieveFlags);
		// The port actually used for the first send; the retry below is only attempted when a
		// fresh lookup returns a different port.
		int sentPort=parentNode.nodeProductPort;
        /*If we did not receive xml doc from the sendAndReceive --- Meaning failure 
         * get the product port again and, if it changed, try to perform the operation again.
         * If the port did not change, or the second attempt fails too,
         * raise a sampling failure and stop sampling*/
		if (xmlDoc == null)
		{
			
			try
			{
				if (m_logger.finerActive())
				{
					m_logger.finer("3520137:" + samplerName
							+ ":Received no xml as reply.Getting new port data after failed attempt");
				}
				parentNode.nodeProductPort = Util
						.getProductPort(parentNode.nodeProduct);
				if (m_logger.finerActive())
				{
					m_logger.finer("3520138:" + samplerName
							+ ":new port recieved for product-("
							+ parentNode.nodeProduct + ") is-("
							+ parentNode.nodeProductPort + ")");
				}
			}
			catch (CommunicationException e)
			{
				m_logger.log(4, "3520139", new Object[]{samplerName, parentNode.nodeProduct}, 
						parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			}
			// The port lookup gave back the same port, or failed and left the old one in place, so
			// a second send would hit the same endpoint; the failure is raised at once instead.
			if(sentPort==parentNode.nodeProductPort)
			{
				m_logger.log(4, "3520141", new Object[]{samplerName, messageCode, parentNode.nodeProduct,
						Util.getProductName(parentNode.nodeProduct),Util.getProductName(parentNode.nodeProduct)}, 
						parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				
				// sendRecieveFlags[0] was set by the last send and selects the failure type: 1 for
				// a timeout, 3 for a reply that could not be built into XML, anything else for a
				// generic communication error.
				raiseCommSamplingFailure(sendRecieveFlags[0]);
				return 201;
				
			}         
			xmlDoc = Util.sendAndRecieveXml(messageCode, parentNode.pulsePointServer,
					parentNode.nodeProductPort, xmlOut, getLoadConfig()
							.getTimeout(), parentNode.nodeProduct, sendRecieveFlags);
			if (xmlDoc == null)
			{
				m_logger.log(4, "3520140", new Object[]{samplerName,
						parentNode.nodeProduct, messageCode}, parentNode.nodeInstance,
						parentNode.nodeTechnologyId, null);
				raiseCommSamplingFailure(sendRecieveFlags[0]);
				return 201;
			}
		}


		// If no error has occured process the returned XML
		return processXMLIntoRT(xmlDoc);
	}

	/**
	 * @param errorCode
	 *            the communication flag returned by the send and receive
	 */
	private void raiseCommSamplingFailure(int errorCode)
	{
		switch (errorCode)
		{
		case 1:

			// Create the failure value
			setSamplingFailure(SamplingFailure.createSamplingFailure(this,
					"TIMEOUT_ERROR",
					"Metric sampling has failed (interuppted) "
							+ "due to a communication timeout to the sampled product "
							+ ", after sending request to " + "message-code:("
							+ messageCode + "), " + "server:("
							+ parentNode.pulsePointServer + "), "
							+ "timeout:(" + getLoadConfig().getTimeout() + "), " + "product:("
							+ parentNode.nodeProduct + ")"));

			break;
		case 3:

			// Create the failure value
			setSamplingFailure(SamplingFailure
					.createSamplingFailure(
							this,
							"XML_DOCUMENT_ERROR",
							"Unable to build returned response "
									+ "from sampled product after sending request to "
									+ "message-code:(" + messageCode + "), "
									+ "server:(" + parentNode.pulsePointServer
									+ "), "
									+ "timeout:(" + getLoadConfig().getTimeout() + "), "
									+ "product:(" + parentNode.nodeProduct + ")"
									+ ".\nRefer to the log file to see the "
									+ "incomming XML from the product"));

			break;
		default:

			// Create the failure value
			setSamplingFailure(SamplingFailure.createSamplingFailure(this,
					"COMMUNICATION_ERROR",
					"No Input was returned from the communication "
							+ "because of an unknown error, after sending request "
							+ "to message-code:(" + messageCode + "), "
							+ "server:(" + parentNode.pulsePointServer + "), "
							+ "timeout:(" + getLoadConfig().getTimeout() + "), " + "product:("
							+ parentNode.nodeProduct + ")"));
			break;
		}
	}

	/**
	 * @param xmlDoc
	 */
	private int processXMLIntoRT(Document xmlDoc)
	{
		// Convert to xml in order to initiate parsing
		String xmlIn = null;
		xmlIn = (new XMLOutputter()).outputString(xmlDoc);

		// Log the debug info if needed
		if (m_logger.finerActive())
		{
			m_logger.finer("3520142:" + samplerName
					+ ":Recieved xml reply from sample by api :" + xmlIn);
		}
		try
		{
			// Get the root element in order to iterate
			Element xmlRootElement = xmlDoc.getRootElement();

			// Holds the current string
			Vector<String> stringVec = new Vector<String>();

			// Holds the current line
			Vector<String[]> linesVec = new Vector<String[]>();

			// Hold the value of the rowset counter
			int rowsetCounter = 0;

			// check the reply for errors reported by the product
			if (true == checkForXmlErrors(xmlRootElement,
					xmlIn))
			{
				if (noDataFound)
					return 0;
				return 203;
			}

			Element xmlRowsetsElement = xmlRootElement;

			// Create the list of rowsets
			List<?> xmlRowsetList = xmlRowsetsElement
					.getChildren("rowset");
			// No rowset at all is a successful empty sample: the table is cleared and 0 is
			// returned.
			if (xmlRowsetList.size() == 0)
			{
				// No Parameters was returned. Terminate the function
				currResultTable = (String[][]) null;
				return 0;
			}

			// In COMBINED mode the first rowset decides the layout: an id starting with PU-TOTAL
			// means totals are at index 0, PU-ROWSET means the data is at index 0 and totals at
			// index 1, and any other id is treated as totals at index 0. With only one rowset
			// returned, the get at index 1 throws and the catch below returns 204.
			if (processingType.equals("COMBINED")) // handle Totals at the beginning
			{
				// get pu-totals rowset
				Element xmlRowsetElement = (Element) xmlRowsetList.get(0);
				String pulseTag = xmlRowsetElement
						.getAttributeValue("id");
				if (EnhancedString.upper(pulseTag).startsWith(
						"PU-TOTAL"))
				{
					rowsetCounter = 0;
				}
				else if (EnhancedString.upper(pulseTag).startsWith(
						"PU-ROWSET"))
				{
					rowsetCounter = 1;
				}
				else
				{
					rowsetCounter = 0;
				}

				xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
				if (true == checkForXmlErrors(xmlRowsetElement,
						xmlIn))
				{
					if (noDataFound)
						return 0;
					return 203;
				}

				// Extract the value list
				List<?> xmlRowList = xmlRowsetElement.getChildren("row");

				// read the total values
				paramHash = new Hashtable<String, String>();

				// iterate on all the lines returend as result
				for (int i = 0; i < xmlRowList.size(); i++)
				{
					// Get the current line into a vector
					Element xmlRowElement = (Element) xmlRowList.get(i);
					List<?> xmlItemsList = xmlRowElement.getChildren();

					// iterate on all the items in the current line
					for (int j = 0; j < xmlItemsList.size(); j++)
					{
						Element xmlItemElement = (Element) xmlItemsList.get(j);
						String textValue;
						// Extract the current line item
						textValue = xmlItemElement.getText();
						// put into hashtable
						paramHash.put(xmlItemElement.getName().replace('-','_'), textValue);
					}
				}
				if (0 == rowsetCounter)
					rowsetCounter = 1;
				else
					rowsetCounter = 0;
			}

			Element xmlRowsetElement = (Element) xmlRowsetList.get(rowsetCounter);
			// get() throws rather than returning null for a missing index, so this branch does not
			// catch a missing rowset; that case ends in the catch below.
			if (xmlRowsetElement == null)
			{
				// Create a null parameter list
				currResultTable = (String[][]) null;

				return 0;
			}
			if (true == checkForXmlErrors(xmlRowsetElement,
					xmlIn))
			{
				if (noDataFound)
					return 0;
				return 203;
			}
			// Extract the value list, iterate on all the lines returend as
			// result
			List<?> xmlRowList = xmlRowsetElement.getChildren("row");
			for (int i = 0; i < xmlRowList.size(); i++)
			{
				// Init the string vector
				stringVec.removeAllElements();
				// Get the current line into a vector
				Element xmlRowElement = (Element) xmlRowList.get(i);
				List<?> xmlItemsList = xmlRowElement.getChildren();

				// iterate on all the items in the current line
				for (int j = 0; j < xmlItemsList.size(); j++)
				{
					// Extract the current line item
					Element xmlItemElement = (Element) xmlItemsList.get(j);
					String textValue;

					textValue = xmlItemElement.getText();
					// An empty cell fails the whole sample with 110 unless allowNoDataFound is
					// set, in which case it is counted as "0"; rows already read are dropped and
					// currResultTable keeps its previous value.
					if (textValue.equals(""))
					{
						if (allowNoDataFound == false)
						{
							return 110;
						}
						else
						{
							textValue = "0";
						}
					} // if (textValue.equals("")))

					// Add the current value
					stringVec.addElement(textValue);
				}// for (j=0; j<xmlItemsList.size(); j++)

				// Fill the line in its dimensions
				int elements = stringVec.size();
				String[] line = new String[elements];
				for (int j = 0; j < elements; j++)
				{
					line[j] = stringVec.elementAt(j);
				}

				// Add this line to the lines vector
				linesVec.addElement(line);
			} // for (i=0; i<xmlRowList.size(); i++)

			// >>> Build the result table <<<
			int elements = linesVec.size();
			// When zero rows come back the table is set to null rather than to an empty array, so
			// callers must check for null.
			if (0 < elements)
			{
				currResultTable = new String[elements][];
				// Build the current array
				for (int i = 0; i < elements; i++)
				{
					currResultTable[i] = linesVec.elementAt(i);
					// Reading index 0 throws when a row has no items; the catch turns that into
					// return code 204.
					System.out.println("current tresult table currResultTable[" + i + "] = " + currResultTable[i][0].toString());
				}
			}
			else
			{
				currResultTable = (String[][]) null;
			}

			return 0;
		} catch (Exception e)
		{
			m_logger.log(2, 
					"3520143", new Object[]{samplerName}, parentNode.nodeInstance,
					parentNode.nodeTechnologyId , e);
			return 204;
		} // catch (Exception e)
	}
}
