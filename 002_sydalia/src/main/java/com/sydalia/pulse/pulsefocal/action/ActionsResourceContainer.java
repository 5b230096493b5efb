package com.sydalia.pulse.pulsefocal.action;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.util.Util;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.util.HashMap;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for reading the actions.xml file and to return
 * information from it when needed.
 */
public class ActionsResourceContainer {
    //XML TAGS
    private static final String ROOT_TAG = "root";
	private static final String METRICS_TAG = "metrics";
	private static final String METRIC_TAG = "metric";
	private static final String DESCRIPTION_TAG = "description";
	private static final String DEFAULT_DESCRIPTION_TAG = "default";
	private static final String HEADERS_TAG = "headers";
	private static final String ITEMi_TAG = "item";
	private static final String VALUE_TAG = "value";	

	////////////////
	//XML ATTRIBUTES
	private static final String METRIC_ID_ATTRIB = "id";
	
    //---------------------------------- members ----------------------------------
	//A log file
	private static LogServices rLogger = FocalController.rLogger;
    
    //single instance
	private static ActionsResourceContainer m_instance = null;

	//status indicator, if false content is not valid
	private boolean m_valid = false;

	//hash table object in wich the decriptions that are read from
	//actions.xml file are stored
	private HashMap<String, String>  m_descriptions;

	//hash table object in wich the headers info that are read from
	//actions.xml file are stored
	private HashMap<String, ActionsTableHeader> m_headers;
	//---------------------------------- member functions ----------------------------------	
	/**
	 * private constructor not to allow initiation of objects from this class
	 */
	private ActionsResourceContainer() {
        // Any exception thrown while reading or parsing lands in the catch below, so the
        // constructor itself never throws; callers must check isValid() before relying on the
        // maps.
        try {
    		// Reading Actions.xml
            String separator = System.getProperty("file.separator");
            // The path is relative to the process working directory, so the file is only found
            // when the process starts from the installation root.
            String actionsFile = 
	        	  "."
                 +separator+"products" 
                 +separator+"pulse"
                 +separator+"pulsefocal"
                 +separator+"etc"
                 +separator+"actions.xml";
        	XMLDocument DocQuery = Util.ParsXmlFile(actionsFile);         
	        if( DocQuery == null ) {
	            m_valid = false;
	          } else 
	          {
	            // m_valid is true only when both maps were built without an exception; an
	            // unreadable file leaves both maps null.
	            m_valid = _generateHashTable(DocQuery);            
	          }
         
	        } 
	      	catch(Exception e) 
	        {  
	    	rLogger.log(4, "3590041", new Object[] {e.getMessage()}, e);
	        m_valid = false;
	    }

		// One summary message is logged for every failed load, after any exception detail logged
		// above.
		if( !m_valid) {
			rLogger.log(2, "3570154");			
		}
	}//ActionsResourceContainer
	//---------------------------------- member functions ----------------------------------	
	/**
	 * public static funtion responsible to return the single instance of this
	 * class. If it is not allready initiated than initiate it and return it.
	 */	
	public static ActionsResourceContainer getInstance() {
		// Lazy creation without synchronization: two threads calling this together can each build
		// an instance and parse the file twice.
		if( m_instance == null) {
			m_instance = new ActionsResourceContainer(); 
		}
		return m_instance;
	}//getInstance
	
	/**
	 * Returns true if all info from actions.xml was read correctly. Otherwise false.
	 */
	public boolean isValid() {
		return m_valid;
	}//isValid
	
	//---------------------------------- member functions ----------------------------------
	/**
	 * Returns the description of the metric with the <code>metricID</code>
	 * as read from actions.xml, preceded by the default description.
	 * @param metricID the ID of the metric
	 * @return description of the metric
	 */
	public String getDescription(String metricID) {
		// When loading failed, m_descriptions is null and this call throws NullPointerException,
		// so check isValid() first.
		Object metricDescription = m_descriptions.get(metricID);
		String defaultDescription = m_descriptions.get(DEFAULT_DESCRIPTION_TAG);
		
		// An unknown metric ID returns only the default text. A metric with no description element
		// is stored as "", so it gets the default plus a trailing newline, not the default alone.
		if( metricDescription== null ) {
			return defaultDescription;
		} else {
			// If no metric has id "default", defaultDescription is null and string concatenation
			// produces the text "null" followed by a newline.
			return defaultDescription + "\n" +metricDescription;
		}
	}
	
	/**
	 * Returns the headers of the metric with the <code>metricID</code>
	 * as read from actions.xml.
	 */
	public ActionsTableHeader getHeader(String metricID) {
		// Returns null for an unknown metric ID; a known metric with no headers element still maps
		// to an empty header object.
		return m_headers.get(metricID);
	}//getHeader

	//---------------------------------- member functions ----------------------------------
	/**
	 * This function is rensponsible to fill the hashtables of descriptions
	 * and headers.
	 * @param actionsDoc the xml document of actions.xml
	 * @return true for success, otherwise false
	 */
	private boolean _generateHashTable(XMLDocument actionsDoc) {
		try {
			//get the <metrics> child of the <root> element
			XMLElement rootElem = (XMLElement) actionsDoc.getElementsByTagName(ROOT_TAG).item(0);
			// Only the first root and first metrics element are read; if either is missing,
			// item(0) returns null and the next call throws, so the whole load fails.
			XMLElement metricsElem = (XMLElement) rootElem.getElementsByTagName(METRICS_TAG).item(0); 
			NodeList metricNodes = metricsElem.getElementsByTagName(METRIC_TAG);
			
			//define new objects..
			m_descriptions = new HashMap<String, String>();
			m_headers = new HashMap<String, ActionsTableHeader>();
			
			String metricID;
			XMLElement metricElem;
			ActionsTableHeader header = null;
			//iterate over the metrics and fill the arrys for each one of them
			Node descriptionNode;//(<description>This metric is raised when passive servers are...</description>
								//in example)
			for(int i=0; i<metricNodes.getLength(); i++) {
				metricElem = (XMLElement) metricNodes.item(i);
				// A metric without an id attribute yields an empty key, and a repeated id
				// overwrites the earlier entry in both maps.
				metricID = metricElem.getAttribute(METRIC_ID_ATTRIB);
				//get the description child
				descriptionNode = metricElem.getChildrenByTagName(DESCRIPTION_TAG).item(0); 
				//put the node description in the hashtable
				String description;
				if( descriptionNode == null ) {
					description = "";
				} else {
					// Only the first child node is taken; a description element that is present
					// but empty has no child and is stored as "".
					Node descriptionText = descriptionNode.getChildNodes().item(0);
					description = (descriptionText == null) ? "" : descriptionText.getNodeValue();
				}//if
				m_descriptions.put(metricID, description);

				//create a new header
				header = new ActionsTableHeader();
				/** get the <headers> child of the metric **/
				Node headerNode = metricElem.getChildrenByTagName(HEADERS_TAG).item(0);
				// A metric without headers still gets an empty ActionsTableHeader, so both maps
				// always hold the same set of keys.
				if( headerNode != null &&
					headerNode.getNodeType() == Node.ELEMENT_NODE ) {
					XMLElement headerElement = (XMLElement) headerNode; 	
					//read the <item1>..<item10> column headers
					for(int j=0; j<10; j++) {
						// Column tags are numbered from one while header slots are numbered from
						// zero: item1 fills slot 0 and item10 fills slot 9; tags beyond item10 are
						// ignored.
						NodeList nl = headerElement.getChildrenByTagName(ITEMi_TAG + (j+1));
						if( nl != null ) {
							if( nl.item(0) != null ) {
								Node subHeaderNode= nl.item(0).getChildNodes().item(0);
								if( subHeaderNode != null ) {
									// This cast assumes the first child is a text node; a comment
									// or nested element there throws and fails the load.
									header.setHeader(j, ((XMLText)subHeaderNode).getText());
								}
							}
						}						
					}//for-itemi
					//get the text of the <value> child of the header
					Node valueNode = headerElement.getChildrenByTagName(VALUE_TAG).item(0);
					Node subHeaderNode = (valueNode == null) ? null : valueNode.getChildNodes().item(0);
					if( subHeaderNode != null ) {
						header.Value = ((XMLText)subHeaderNode).getText();
					}
					
				}//if-headersNode
				//put header in the Hash
				m_headers.put(metricID, header);
			}//for-metric-each one
		} catch (Exception e) {
			//if error return false
			rLogger.finer("356042: Error interpreting actions.xml file: " + e.getMessage(), e);
			// Any malformed metric rejects the whole file, and the maps stay partly filled.
			return false;
		}

		return true;
	}//_generateHashTable

}//ActionsResourceContainer
