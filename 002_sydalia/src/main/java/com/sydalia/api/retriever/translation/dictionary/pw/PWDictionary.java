/*
 * Parses a PW dictionary XML file into a TreeMap keyed by table name and logical name, and answers
 * lookups with a fallback to a "*" table entry. Each child of the root element becomes one key and
 * item pair. Any failure while parsing is logged and rethrown as FocalPointException 9020053. The
 * TreeMap finds keys through PWDictionaryKey.compareTo, not through hashCode.
 */
package com.sydalia.api.retriever.translation.dictionary.pw;

import com.sydalia.api.retriever.FocalPoint.FocalPointException;
import com.sydalia.api.retriever.translation.dictionary.ADbDictionary;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionaryItem;
import com.sydalia.api.retriever.translation.dictionary.IDbDictionaryKey;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PWDictionary extends ADbDictionary {

	private TreeMap<PWDictionaryKey, PWDictionaryItem> m_dictionaryItems = null;

	public PWDictionary() {
		m_dictionaryItems = new TreeMap<PWDictionaryKey, PWDictionaryItem> ();
	}

	@Override
	public void loadDictionary(String dictionaryFileName) throws FocalPointException{
		SAXBuilder sax = new SAXBuilder();
		try {
			Document doc = sax.build(new File(dictionaryFileName));

			Element docRootElm = doc.getRootElement();
			// Each direct child of the root is one dictionary record.
			for (Element currElement : XmlUtility.getChildren (docRootElm)) {
				PWDictionaryKey pwDictKey = new PWDictionaryKey ();
				PWDictionaryItem pwDictItem = new PWDictionaryItem (pwDictKey);

				// Copy information from the current dictionary record to  
				// the appropriate member variables in my PWDictionary class.
				pwDictKey.setLogicalName(currElement.getChild("logical-name").getText());
				// logical-name, table-name, physical-name and type are required: getChild returns
				// null for a missing one, and the NullPointerException that follows is reported as
				// error 9020053 by the catch below.
				pwDictKey.setTableName(currElement.getChild("table-name").getText());
				pwDictItem.setPhysicalName(currElement.getChild("physical-name").getText());
				// An empty type text makes charAt(0) throw, and that also ends up as 9020053.
				pwDictItem.setType(currElement.getChild("type").getText().charAt(0));  // type is required

				// For DIM_NEEDED, DIM_TABLE, DIM_JOIN_LEFT, DIM_JOIN_RIGHT:
				// if the dim-needed element is absent, the dimension attributes are treated as unset.
				Element dimElement = currElement.getChild("dim-needed");
				// Once dim-needed is present, dim-table, dim-join-left and dim-join-right become
				// required, and apply-filter is only read in this branch.
				if (dimElement != null) {

					// Any text other than "TRUE" in any letter case gives false.
					pwDictItem.setDimNeeded(dimElement.getText().equalsIgnoreCase("TRUE"));  
					pwDictItem.setDimTable(currElement.getChild("dim-table").getText());  
					pwDictItem.setDimJoinLeft(currElement.getChild("dim-join-left").getText());  
					pwDictItem.setDimJoinRight(currElement.getChild("dim-join-right").getText());  
					// For EXECUTE_FILTER
					Element tmpElement = currElement.getChild("apply-filter");
					if (tmpElement != null) {  // Execute optional filter applications.
						if (tmpElement.getText().equalsIgnoreCase("TRUE")){
							pwDictItem.enableExecuteFilter();
						}
					}
				} else {
					// No dimension information for this record.
					pwDictItem.setDimNeeded(false);  
					// These replace the empty-string defaults from the PWDictionaryItem
					// constructor with null.
					pwDictItem.setDimTable(null);  
					pwDictItem.setDimJoinLeft(null);  
					pwDictItem.setDimJoinRight(null);  
				}

				// getChildText returns null when the element is absent; "TRUE" turns on parameter
				// replacement, "rank" turns on rank replacement, and any other value leaves both
				// off.
				String repParams = currElement.getChildText("replace-params");
				if (repParams != null){
					if (repParams.equalsIgnoreCase("TRUE")){
						pwDictItem.enableReplaceParams();
					} else if (repParams.equalsIgnoreCase("rank")){
						pwDictItem.enableReplaceRank();
					}
				}					

				// A second record with the same table and logical name replaces the first one.
				m_dictionaryItems.put(pwDictKey, pwDictItem);
			}
		} catch (Exception e){
			// Records already put before the failure stay in the map.
			Logger.severe("9020053"); 
			throw new FocalPointException (9020053, e);
		}
	}

	/**
	 * Tries an exact match first, then the same logical name under table "*"; for example a miss
	 * on (ORDERS, amount) retries (*, amount). Returns null when neither exists.
	 */
	public IDbDictionaryItem findDictionaryItem (IDbDictionaryKey dictKey) throws FocalPointException {
		PWDictionaryItem rc = null;
		
		if (!(dictKey instanceof PWDictionaryKey)) {
			Logger.warning ("9020620", new Object[] {dictKey}, null);
			throw new FocalPointException (9020620);
		}
		
		PWDictionaryKey pwDictKey = ((PWDictionaryKey) dictKey);
		Object obj = m_dictionaryItems.get(dictKey);
		if (obj == null) {
			//check in all tables
			pwDictKey.setTableName("*");
			obj = m_dictionaryItems.get(pwDictKey);
			if (obj != null) {
				rc = (PWDictionaryItem) obj;
			}
		} else {
			rc = (PWDictionaryItem) obj;
		}
		return rc;
	}

}
