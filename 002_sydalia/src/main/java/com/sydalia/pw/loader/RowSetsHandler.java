/*
 * Reads query results from an XML document whose root holds rowset elements, each containing
 * either row elements or an error element.
 */
package com.sydalia.pw.loader;

import com.sydalia.shared.loader.LoaderException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class RowSetsHandler {

    private Document rowSets;

    public RowSetsHandler(Document xml) {
        rowSets = xml;
    }
    
    public List<Element> getRowSets() {
    	Element root = rowSets.getRootElement();
    	List<Element> rowSetList = XmlUtility.getChildren(root, "rowset");
        return rowSetList;
    }

    /**
     * An empty rowset is judged by its first error child: a code other than "0" throws with the
     * code and description, code "0" returns null, and no error child throws
     * IndexOutOfBoundsException. A rowSetNum outside the rowset list also throws
     * IndexOutOfBoundsException.
     */
    public List<Element> getRows(int rowSetNum) throws LoaderException {
    	Element rowSet = getRowSets().get(rowSetNum);
    	List<Element> rows = XmlUtility.getChildren(rowSet, "row");
    	
        if (rows.size() == 0){
        	Element error = (Element) rowSet.getChildren("error").get(0);
        	if (!error.getChildText("code").equals("0")){
        		throw new LoaderException("ERROR: predefined query failed, error code : " + error.getChildText("code") + " Desc: " +error.getChildText("description"));
        	}
        	return null; // no rows and error code 0
        }
        else{
        	return rows;
        }
    }

    public Element getRow (int rowSetNum, int rowNum) throws LoaderException{
    	return getRows(rowSetNum).get(rowNum);
    }

}
