package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.Dumpable;
import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.query.InfoObject;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * this class holds the query formatters information
 *
 * a formatter is a special element in the query - it goes through the query results and performs different operations on the rows.
 * this class contains a list of the formatters and provides access to the formatter's content.
 */
public class QueryFormattersInfo implements Dumpable, InfoObject {
  /**
   * the map of all formatters of the query.
   */
  private Map<String, IFormatInfo> m_queryFormattersMap;
  

  /**
   * the constructor just initializes a new map of formatters
   */
  public QueryFormattersInfo() {
    // Holds at most one info object per formatter type.
    m_queryFormattersMap = new HashMap<String, IFormatInfo>() ;
  }
  
	/* (non-Javadoc)
	 * @see com.sydalia.api.retriever.query.InfoObject#createCopy()
	 */
	@SuppressWarnings("unchecked")
	public InfoObject createCopy() {
		QueryFormattersInfo result = new QueryFormattersInfo() ;
		
		// clone the formatters map
		Map<String, IFormatInfo> clonedMap = (Map<String, IFormatInfo>) ((HashMap<String, IFormatInfo>)m_queryFormattersMap).clone() ;
		result.m_queryFormattersMap = clonedMap ;
		
		return result ;
	}

	/* (non-Javadoc)
   * @see com.sydalia.api.retriever.FocalPoint.Dumpable#dump(int)
   */
  public String dump(int indent) {
    return "";
  }

  
  /**
   * retrieves the format information from the given JDOM xml node.
   * 
   * @param sourceXML
   *          - a JDOM element (node) from which to retrieve the formatters
   * @param productId
   *          - the current product Id
   * @throws FocalPointException
   */
  @SuppressWarnings("unchecked")
  public void parseFromXML(Element sourceXML, String productId) throws FocalPointException {
    // This flag is overwritten on every formatter, so only the last outcome decides whether the
    // error below is thrown. An earlier unknown type can be masked by a later one that parses.
    boolean error_xml = Boolean.valueOf(true).booleanValue();

    List<Element> formatterElements = sourceXML.getChildren("formatter");
    // scan all formatters elements
    for (Iterator<Element> iter = formatterElements.iterator(); iter.hasNext();) {
    	Element formatterElement = iter.next();
    	String formatterType = formatterElement.getAttributeValue("type");
    	// get the formatter, and continue only if we have one
    	IFormatter formatter = FormattersCache.getInstance().getFormatter(productId,
          formatterType);
    	// An unknown formatter type marks the XML as invalid but does not stop the scan.
    	if(formatter == null) {
    		error_xml = false;
    		continue;
    	}
      // If the same type appears again, the first one is kept and later duplicates are ignored.
      if (!m_queryFormattersMap.containsKey(formatterType)) {        
        // create the relevant info object
        IFormatInfo formatInfo = formatter.getNewFormatInfoInstance();
        if (formatInfo != null) {
        	// A parse failure keeps this formatter out of the map and marks the whole XML as bad.
        	error_xml = formatInfo.parseFromXml(formatterElement) ;
        }
        // if the parsing was ok, add the formatter to the map
        if(error_xml) {
        	m_queryFormattersMap.put(formatterType, formatInfo);
        }
      }
    }
    // The error is raised only after all formatters have been scanned, and the ones already added
    // stay in the map.
    if(!error_xml) {
      String eCode = "9020025";
      Logger.severe(eCode, null, new Object[] {sourceXML});
      throw new FocalPointException(9020025, Logger.getLogMSG(eCode, null)); 
    }
  }
  
  /**
   * returns the format information of the given format type. 
   * 
   * @param type - the type of the required formatter.
   * @return the information as an object.
   */
  public IFormatInfo getFormatInfo(String type) {
  	return m_queryFormattersMap.get(type) ;
  }
  
  
  /**
   * add the given formatter info to the formatters list, and to the query. 
   * @param type - the formatter type
   * @param formatInfo - the formatter information.
   */
  public void addFormatterEntry(String type, IFormatInfo formatInfo)
  {
  	// Like parsing, this keeps any existing entry instead of replacing it.
  	if (!m_queryFormattersMap.containsKey(type))
    	m_queryFormattersMap.put(type, formatInfo) ;
  }

  /**
   * checks if the given formatter is in the list
   * @param type - the formatter type, e.g. sort.
   * @return true - the formatter was found, false - it was not in the list
   */
  public boolean containsFormatter(String type)
  {
  	return m_queryFormattersMap.containsKey(type) ;
  }


	/**
	 * @return the m_queryFormattersMap
	 */
	public Map<String, IFormatInfo> getQueryFormattersMap() {
		return m_queryFormattersMap;
	}  
  
  
}
