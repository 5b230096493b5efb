package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.XmlMessage;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Sampling task for one metric of a JKMNode: checks the product's XML reply for errors, turns raw
 * result tables into items, and derives an alert value. Parent indicators can aggregate the alerts
 * of the son indicators listed in indicatorSons.
 */
public class Indicator extends Task {

    public String indicatorId;
    public String samplerName = "sampler name not initialized";
    public JKMNode parentNode;
    public int alert = -123;
    public double value;
    public boolean isReversedThreshold = false;
    public String[] indicatorSons;
    public boolean isList = false;
    Hashtable<String, String> paramHash = new Hashtable<String, String>();
    public Vector<Item> itemListVec = new Vector<Item>();
    String[][] currResultTable = (String[][]) null;
    String[][] prevResultTable = (String[][]) null;
    private String processingType = "NONE";
    private String sampleXml = "";
    private boolean allowNoDataFound = false; 
    private boolean noDataFound = false;
    public boolean isNodeInNodeList = true;
    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT",
    		true);
    private String convertedApi;
    private int xmlErrorCode = 0;
	private boolean isEntityCollected = true;
	private String indicatorName;
	private boolean isEnabled = true; 
    
    /**
     * Returns true whenever an "error" tag is present, including the allowed no-data case, so
     * callers must also read noDataFound and xmlErrorCode. xmlErrorCode ends as 0 (no error), 110
     * (no data), 209 (entity not collected or replication not installed) or 204 (anything else).
     */
    public boolean checkForXmlErrors(Element parentElement, String xmlIn) {
		// Reset first so a no-data result from an earlier call does not carry over into this one.
		noDataFound = false;// It might be only to return no data, but was set
		// to nodata previously
		xmlErrorCode = 0; // 0 is no error
		Element xmlErrorElement = null;
		xmlErrorElement = parentElement.getChild("error");
		if (null == xmlErrorElement) {
			if (m_logger.finerActive()) {
				m_logger
				.finer("3520144"
						+ ":" + samplerName+
						":"
						+"Info - not mandatory tag \"error\" was not found when reading xml coming from product. Received " + " xml:"
						+ xmlIn);
			}
			xmlErrorCode = 0; // No error
			return false;
		}
		try {
			Element xmlCodeElement = xmlErrorElement.getChild("code");
			if (null == xmlCodeElement) {
				// Log msg "3520145: in <metric name>: xml don't contain
				// mandatory tag \"code\" inside \" error\" tag. Received xml is:
				// <received xml string>"
				m_logger.log(4, "3520145", new Object[] {
						 samplerName, xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				noDataFound = false;
				xmlErrorCode = 204; // unknown error
				setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
						new StringBuffer()
						.append("XML 'error' tag has return without a child 'code' XML tag.")
						.append("\nIncoming XML:").append(xmlIn)
						.append("\nSent XML to product:").append(convertedApi).toString()));
				return true;
			}
			// A non-numeric code throws NumberFormatException, which the catch below reports as
			// code 204.
			int errorCode = Integer.parseInt(xmlCodeElement.getText());
			switch (errorCode) {
			case 0: // No error
				xmlErrorCode = 0;
				return false;
			case 110: // One of
			case 1591: // the "NO DATA" codes
			case 2010:
				// Only metrics that allow no data get noDataFound set without a sampling failure.
				// In both branches xmlErrorCode becomes 110 and the method returns true.
				if (true == allowNoDataFound) {
					// Do nothing, it is allowed. Just return true
					// to indicate that the are errors.
					noDataFound = true;
				} else {
					// not allowed to return this error. Log it
					if (m_logger.finerActive()) {
						m_logger
						.log(4, "3520146",new Object[] {
								samplerName, xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						
					} else {
						m_logger.log(4, "3520254",new Object[] {
								samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						
					}
					noDataFound = false;
					
					// build SamplingFalure object
					setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
							new StringBuffer()
							.append("No Data Found error code has return from " +
									"product while it isn't allowed to return no data for that metric.")
							.append("\nIncoming XML:").append(xmlIn)
							.append("\nSent XML to product:").append(convertedApi).toString()));
				}
				// All three no-data codes are stored as 110, so the exact product code is lost
				// here.
				xmlErrorCode = 110; // No data found error
				return true;
			case 3100: // 3100 means the entity is not collected,
			case 6113: // 6113 means "Replication not installed"
				if (errorCode == 3100)
					m_logger.log(4, "3520246",new Object[] { samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				else
					m_logger.log(4, "3520247",new Object[] { samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				// This flag stays false after the call. Parent-son sampling skips sons with this
				// flag cleared, and nothing shown here sets it back to true.
				setIsEntityCollected(false) ;
				xmlErrorCode = 209;
				Element xmlDescriptionElement = xmlErrorElement.getChild("description");

				if (null == xmlDescriptionElement) {
					//                  "3520148: Error to report from <Sampler name>. \nNo error code's description avalilbe in this note to report from product for error:\n<error code number> 
					// received xml is:\n <Received xml string>"
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520148",new Object[] {
								samplerName, xmlCodeElement.getText(),
								xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520255",new Object[] {
							samplerName, xmlCodeElement.getText() }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				} else {
					// 3520149: * Error from product (try to replicate by
					//  MTTEST, the value to use is the product error code and
					//  not the description): \"<description>\" for <Sampler name>. Error code is <errorCode>. Received error xml:<Received XML String>"
					//  getText method will return the description content
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520149",new Object[] {
								samplerName, xmlDescriptionElement.getText(),
								xmlCodeElement.getText(), xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520256",new Object[] {
								samplerName, xmlDescriptionElement.getText(),
								xmlCodeElement.getText() }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				}
				noDataFound = false;
				
				// set sampling failure Exception object
				if (errorCode == 3100) {
					setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
							new StringBuffer()
							.append("Entity is not collected for this metric.")
							.append("\nIncoming XML:").append(xmlIn)
							.append("\nSent XML to product:").append(convertedApi).toString()));
				} else { // it is 6113
					setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
							new StringBuffer()
							.append("Replication not installed.")
							.append("\nIncoming XML:").append(xmlIn)
							.append("\nSent XML to product:").append(convertedApi).toString()));
				}
				return true;
			default: // not handled XML error. Log it.
				// Collects the name=value pairs of each parameter that has both attributes, one
				// per line, for the log message. A parameter missing either attribute is skipped
				// silently.
				String parametersString = new String("Parameters:\n"); // holds the parameters elements. It is used in case of error.
				// expected format:
				// <error>
				// <code>1379></code>
				// <description>Validate SSH connectivity error</description>
				// <parameters>
				// <parameter name="Refno" value=""/>
				// </parameters>
				// </error>
				Element xmlParametersElement = xmlErrorElement.getChild("parameters");
				if (null == xmlParametersElement) {
					// This is OK. There is no parameters element.
					parametersString = new StringBuffer().append(parametersString).append("\tNo parameters.\n").toString();
				} else {
					List<?> parameters = xmlParametersElement.getChildren("parameter");
					Iterator<?> it = parameters.iterator();
					while (it.hasNext()) {
						Element parameterElement = (Element) it.next();
						Attribute nameAttribute = parameterElement.getAttribute("name");
						Attribute valueAttribute = parameterElement.getAttribute("value");
						if (nameAttribute != null && valueAttribute != null) {
							parametersString = new StringBuffer().append(parametersString).append("\t").append(nameAttribute.getValue()).append("=")
							.append(valueAttribute.getValue()).append("\n").toString();
						}
					}
				}

				Element xmlDescriptionElement2 = xmlErrorElement.getChild("description");
				if (null == xmlDescriptionElement2) {
					// 3520150: Error to report from <Sampler name>. \nNo error
					// code's description available in this note to report from
					// product for error:\n<error code number>.\nAdditional
					// information: \n<paramtere strings>.\nError was received for incoming XML:\n <Received xml string>
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520150",new Object[] {
								samplerName, xmlCodeElement.getText(),
								parametersString, xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520257",new Object[] {
								samplerName, xmlCodeElement.getText(),
								parametersString }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				} else {
				// 3520151: * Error from product (try to replicate by MTTEST,
				// the value to use is the product error code and not the
				// description): \'<Error description\' for <Sampler name>.
				// Error code is <error code number>.\nAdditional information:
				// \n<paramtere strings>.\nError was received for incoming
				// XML:\n <Received xml string>
					if (m_logger.finerActive()) {
						m_logger.log(4, "3520151",new Object[] {
								samplerName, xmlDescriptionElement2.getText(),
								xmlCodeElement.getText(), parametersString,
								xmlIn }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					} else {
						m_logger.log(4, "3520253",new Object[] {
								samplerName, xmlDescriptionElement2.getText(),
								xmlCodeElement.getText(), parametersString }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					}
				}
				noDataFound = false;
				
				xmlErrorCode = 204; // unknown error
				// build SamplingFailure object
				setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
						new StringBuffer()
						.append("Unknown error code-").append(xmlCodeElement.getText())
						.append(" has returned from product.")
						.append("\nIncoming XML:").append(xmlIn)
						.append("\nSent XML to product:").append(convertedApi).toString()));
				return true;
			}
		} catch (Exception e) {
			// catch exception since if the above operations fail on xml,
			// such as parsing, it is better to try and continue the extent
			// it is possible.
			m_logger.log(4, "3520152",new Object[] {samplerName
				 }, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			xmlErrorCode = 204; // unknown error
			noDataFound = false;
			
			// build SamplingFailure object
			setSamplingFailure( SamplingFailure.createSamplingFailure(this, "XML_RESPOND", 
					new StringBuffer()
					.append("Unknown error received while trying to check for errors.")
					.append("\nError:").append(e.getMessage())
					.append("\nSent XML to product:").append(convertedApi).toString()));
			return true;
		}
	}
    
    // 2 = red, 1 = yellow, 0 = green
    private int alertStatus(double ValueToCheck, double Warning, double Critical) {
    	int alertColor; 
		if (true == isReversedThreshold) {
			if (ValueToCheck <= Critical)
				alertColor = 2;
			else if (ValueToCheck <= Warning)
				alertColor = 1;
			else
				alertColor = 0;
		} else { // Not reversed threshold
			if (ValueToCheck >= Critical)
				alertColor = 2;
			else if (ValueToCheck >= Warning)
				alertColor = 1;
			else
				alertColor = 0;
		}
		return alertColor;
	}
    
    /*
	 * The method will look for error tag in the xml. If the error is found it
	 * will log it.
	 * @param xmlRootElement the root element that holds the response for the message.
	 * return - true if the error tag found in the xml.
	 */
	public boolean checkRecievedErrorInXml(Element xmlRootElement) {
		try {
			Element xmlResponseElement = xmlRootElement.getChild("error");
			if (null == xmlResponseElement) {
				return false;
			}
			int errorId = xmlResponseElement.getAttribute("id").getIntValue();
			String errorStr = xmlResponseElement.getText();
			
			
			switch (errorId) {
				case 5001: // Meaning the specified object is wrong - Parent node is gone?
					m_logger.log(2, "3520153", new Object[] {samplerName,
					new Integer(5001), errorStr }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					// Code 5001 is the only case that marks the parent node as gone from the node
					// list. Callers can check isNodeInNodeList afterwards.
					isNodeInNodeList = false;
					break;
				case 5002:
				case 21200:// Meaning the specified applet server is inactive;
					m_logger.log(2, "3520154", new Object[] {samplerName,
					errorStr }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					break;
				default:
					m_logger.log(2, "3520155", new Object[] {samplerName,
					new Integer(errorId), errorStr }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
					break;
			}
			return true;
		} catch (Exception e) {
			// Fail to check for error
			// Log it
			m_logger.log(2, "3520156", new Object[] {samplerName
			}, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return true;
		}
	}
    
    /**
	 * @return false in case of failure, true if success
	 */
	private boolean processResults() {
		// The equals call runs before the null test, so a null processingType would throw here
		// rather than fall to the else branch.
		if (!(processingType.equals("NONE")) && (processingType != null)) {
    		if (processingType.equals("FORMULA")) {
    			if (false == getFormulaProcessItemsFromRT(getFormula()))
    				return false;
    		} else if (processingType.equals("COMBINED")) {
    			if (false == getCombinedProcessItemsFromRT())
    				return false;
    		} else if (processingType.equals("PARENT_SAMPLE")) { 
    			if (false == getParentSampleProcessItemsFromRT())
    				return false;
    		} else if (processingType.equals("PARENT_SON_SAMPLE")) {
    			if (false == getParentSonSampleProcessItemsFromRT())
    				return false;
    		}
    	} else {
    		// "The indicator will be sampled as is"
    		if (false == getNoProcessItemsFromRT())
    			return false;
    	}
		return true;
	}

    /**
	 * This method samples each son indicator and sets the parent's alert from
	 * the alerts of the sons.
	 * 
	 * @return true if success, false in case of failure.
	 */
	private boolean getParentSonSampleProcessItemsFromRT() {
        // Samples each son for real and merges the son sample XML into sampleXml. It returns false
        // only when an exception occurs or when no son sampled successfully.
        int i = 0; // indicatorSons specific loop counter
        boolean allSonsFailed = true; // true as long as all sons wasn't sampled successfully.
        boolean isRedAlertFound = false;
		boolean isGreenAlertFound = false;
		boolean isYellowAlertFound = false;
		boolean isGrayAlertFound = false;
		boolean isPDTAlertFound = false;
		boolean isADTAlertFound = false;
		boolean isPCAlertFound = false;
        
        // These start values mean "no data" and "gray". If no son raises alert, it stays -1.
        value = -9999.;
        alert = -1;
        itemListVec.removeAllElements();// remove all old items from previous sample
        sampleXml = ""; // reset xml
    	try {
    		for (i = 0; i < indicatorSons.length; i++) {// Loop on the son indicator list 
    			if (parentNode.indList.containsKey(indicatorSons[i]) == false) {
    				// the son indicator is not among the list of indicators. Log it and skip
    				// to the next indicator.
    				// 3520157-in <metric name> : Son indicator <indicator Id of xpath indicator> was not found on the list of indicators of the node
    				m_logger.log(4, "3520157",new Object[] {samplerName, indicatorSons[i]}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
    			} else { // the son metric was found on the node
    				Indicator ind = (Indicator) parentNode.indList.get(indicatorSons[i]);
    				// Every found son starts this cycle marked with a no-data failure. A
    				// successful sample is expected to replace this mark.
    				ind.setSamplingFailure(SamplingFailure.createSamplingFailureWithNoData(ind));
    				
    				if (ind.isEnabled() == false) {
    					if (ind.isList) {// disabled sons of list type are not sampled
    						if (m_logger.finerActive()) {
    							m_logger.finer("3520158"+":"+ samplerName +":"+"Son indicator-("+ind.indicatorId+") name-("+ind.indicatorName+") of parent indicator-("+this.indicatorId+") will NOT be sampled since it is disabled (list type).");  
    						}
    						// A disabled list-type son is skipped entirely: it is not sampled, not
    						// added to the XML and not counted in the alert.
    						continue; // don't send this indicator
    					} else {// not List type
    						if (m_logger.finerActive()) {
    							m_logger.finer("3520159"+":"+ samplerName +":"+"Son indicator-("+ind.indicatorId+") name-("+ind.indicatorName+") of parent indicator-("+this.indicatorId+") will be sampled despite it is disabled (NON list type)."); 
    						}
    					}
    				} // end if (Son is disabled)
										
					// If we arrived here then we can sample son
					if( false == ind.isEntityCollected) {
						if (m_logger.finerActive()) {
							m_logger.finer("3520160"+":"+ samplerName +":"+"Entity is not collected/replication not installed. Son indicator-("+ind.indicatorId+"). it will not be sampled");
						} 
					} else {
						if (false == ind.sampleIndicator()) {
							// An error occurred, and got logged in the sampling of the individual node.
							// Logging it once more.
	    					m_logger.log(4, "3520161", new Object[] {samplerName, ind.indicatorName,ind.indicatorId, ind.indicatorName, ind.indicatorId}, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
						
						} else {
							allSonsFailed = false;
						}
						if (ind.isEnabled() == false) {
							// Set the son's alert to 0 - Green.
		    				if (m_logger.finerActive()) {
		    					m_logger.finer("3520162"+":"+ samplerName +"The Alert of son indicator-("+ind.indicatorId+") name-("+ind.indicatorName+") of parent indicator-("+this.indicatorId+") will be set to Green (0) since the metric is disabled.\nThe real alert is "+ind.alert+".\nIt was sampled despite it is disabled (NON list type).");
		    				}
		    				// A disabled non-list son is still sampled, but its alert is forced to
		    				// green before it is reported and aggregated.
		    				ind.alert = 0;
    					}
						sampleXml = sampleXml + XmlMessage.buildSendSampleWithoutHeaderXml(ind);
						
						// Alerts status range from -5 to 2
						if (!Util.supportGrayReson)
						{
							// Without gray-reason support, the highest numeric alert wins.
							// Negative gray-reason values therefore never go above the starting
							// -1.
							if (ind.alert > alert)
								alert =  ind.alert; // pick highest alert
						}
						else
						{
							switch(ind.alert){
							case 2: // red
								isRedAlertFound = true;
								break;
							case 1: // yellow
								isYellowAlertFound = true;
								break;	
							case 0: // green
								isGreenAlertFound = true;
								break;	
							case -1: // gray
								isGrayAlertFound = true;
								break;	
							case -3: // PDT
								isPDTAlertFound = true;
								break;	
							case -4: // ADT
								isADTAlertFound = true;
								break;
							case -5: // PC
								isPCAlertFound = true;
								break;	
							default: // Unknown alert
								// 3520243: The son metric of the parent son sample metric '<instancename>' (uniqueID ): <sample name> returned with alert value <Alert number>. PULSE only handles alert 2,1, 0,-1,-3,-4,-5.
								m_logger.log(4, "3520243", new Object[] {
				    				samplerName, ind.samplerName }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
								break;
							}
							
						}
					} // end else of if(ind.isEntityCollected)
				} // end if son instance exists in the node's indicator list
			} // end for loop of sons
			
			// Fixed priority order: red, then yellow, then green, then gray, then PC (-5), then
			// ADT (-4), then PDT (-3). A son alert outside these values is only logged. If no son
			// reports a known value, alert stays -1 and a failure is recorded.
			if (Util.supportGrayReson) {
				if( true == isRedAlertFound ) {
    				alert = 2;
    			} else if (true == isYellowAlertFound) {
    				alert = 1;
    			} else if( true == isGreenAlertFound ) {
    				alert = 0;
    			} else if (true == isGrayAlertFound) {
    				alert = -1;
    			} else if (true == isPCAlertFound) {
    				alert = -5; 
    			} else if (true == isADTAlertFound) {
    				alert = -4; 
    			} else if (true == isPDTAlertFound) {
    				alert = -3; 
    			} else { // No son reported an alert.
    				setSamplingFailure(
    						SamplingFailure.createSamplingFailure(this, "ALL_SONS_DISABLED_ERROR", 
    								"All the son metrics of parent son sample are disabled. setting gray alert"));
    				m_logger.log(4, "3520244", new Object[] { samplerName  }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
    			}
    		}
    	} catch (Exception e) {
			// Log the exception error & return that the getting the data from
			// RT has failed
			m_logger.log(2, "3520163", new Object[] { samplerName }, parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
			return false;
		}
		// This is checked after the alert has been aggregated, so a false return still leaves
		// alert and sampleXml set from the sons that were skipped.
		if(true == allSonsFailed) 
			return false;
		
		return true;
	}
    
    /**
	 * This method processes the parent's latest results for each son indicator.
	 * The parent's Alert is set to the highest alert of the sons.
	 * 
	 * @return true
	 */
	private boolean getParentSampleProcessItemsFromRT() {
		int i = 0; // indicatorSons specific loop counter
		boolean allSonDisabled = true;
		
		value = -9999.;
		alert = -1;
		itemListVec.removeAllElements();// remove all old items from previous sample
    	sampleXml = "";// reset xml
    	
    	try {
			for (i = 0; i < indicatorSons.length; i++) {
				if (parentNode.indList.containsKey(indicatorSons[i]) == false) {
					// the son indicator is not among the list of indicators. Log it and skip
					// to the next indicator.
					// 3520164- <metric name> : Son indicator <indicator Id of xpath indicator> was not found on the list of indicators of the node 
					m_logger.log(4, "3520164", new Object[] {
							samplerName, indicatorSons[i] }, parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
				} else { // the son metric was found on the node
					Indicator ind = (Indicator) parentNode.indList
							.get(indicatorSons[i]);
					ind.setSamplingFailure(
							SamplingFailure.createSamplingFailureWithNoData(ind));
					// check if the son metric needs to be sampled
					if (ind.isEnabled() == false) {
						if (ind.isList) {
							if (m_logger.finerActive()) {
								m_logger
								.finer("3520165"
										+ ":" + samplerName
										+"Son indicator-("
										+ ind.indicatorId
										+ ") name-("
										+ ind.indicatorName
										+ ") of parent indicator-("
										+ this.indicatorId
										+ ") will NOT be sampled since it is disabled (list type).");
							}
							continue; // don't send this indicator
						} else {// not List
							if (m_logger.finerActive()) {
								m_logger
								.finer("3520166"
										+ ":" + samplerName
										+ "Son indicator-("
										+ ind.indicatorId
										+ ") name-("
										+ ind.indicatorName
										+ ") of parent indicator-("
										+ this.indicatorId
										+ ") will be sampled despite it is disabled (NON list type).");
							}
						}
					}

					// If we arrived here then we can sample son
					allSonDisabled = false;
					// Clearing the previous table stops delta calculation. Sons share the parent's
					// current table and paramHash by reference.
					ind.prevResultTable = (String[][]) null;// do not calculate
															// deltas
					ind.currResultTable = currResultTable;// take latest results
															// to decode FS NMS
															// tables
					ind.paramHash = paramHash;// take latest results to decode FS
												// NMS tables
					ind.processResults();
					// disabled sons are reported as green
					if (ind.isEnabled() == false) {
							if (m_logger.finerActive()) {
								m_logger
										.finer("3520167"
												+ ":" + samplerName
												+ " The Alert of son indicator-("
												+ ind.indicatorId
												+ ") name-("
												+ ind.indicatorName
												+ ") of parent indicator-("
												+ this.indicatorId
												+ ") will be set to Green (0) since the metric is disabled.\nThe real alert is "
												+ ind.alert
												+ ".\nIt was sampled despite it is disabled (NON list type).");
							}
						ind.alert = 0;
					}
					
					sampleXml = sampleXml
							+ XmlMessage.buildSendSampleWithoutHeaderXml(ind);

					// Here ">=" is used, and because alert starts at -1, an all-gray set of
					// enabled sons gives -1 without triggering the all-disabled failure below.
					if (ind.alert >= alert)
						alert = ind.alert; // pick highest alert
				}
			} //end for
		} catch (Exception e) {
			// Log the exception error
			m_logger.log(4, "3520168", new Object[] { samplerName },
					parentNode.nodeInstance, parentNode.nodeTechnologyId, e);
		}
		// A failure is recorded only when every found son was a disabled list-type son, or when
		// none of the listed sons exists on the node.
		if ((alert == -1) && (true == allSonDisabled) ) { // all metrics are disabled. Gray alert.
			setSamplingFailure(
					SamplingFailure.createSamplingFailure(this, "ALL_SONS_DISABLED_ERROR", 
							"All the son metrics of parent son sample are disabled. setting gray alert"));
		}
		return true;
    }

}
