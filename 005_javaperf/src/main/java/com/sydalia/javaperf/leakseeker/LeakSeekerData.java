package com.sydalia.javaperf.leakseeker;

import com.sydalia.javaperf.lib.aggregator.AggregatorData;

import java.util.Iterator;
import java.util.List;

/**
 * Class that encapsulates a information about the detected leaks and their stack trace information.
 */
public class LeakSeekerData implements AggregatorData {

    /**
     * List of LeakInfoObjects
     */
    private List leakInfoObjs = null;

    /**
     * Maximum possible indentation of the leak tags
     */
    private static final int MAX_INDENT = 32;

    /**
     * Unique instance ID - used to track collections across multiple data packets 
     */
    private long instanceID = 0;

    
    /**
    Set the leak information to represent these leaks.
    @param leaks the leaks to represent.
    */
    public void setLeakInfoList(List leaks) {
		leakInfoObjs = leaks;
    }
    
    /**
    Get the leak information represented by these leaks.
    @return the leak information.
    */
    public List getLeakInfoList() {
		return leakInfoObjs;
    }
    
    /**
    Set the instance ID. This is used to track collections across multiple data packets.
    @param id the new instance ID.
    */
    public void setInstanceID(long id) {
		instanceID = id;
    }
    
    /**
     * @param sb StringBuffer to append the data.
     * 
     * @param indent The number of characters from the start of the line on which to
     * indent the XML.
     */
    public void appendXML(StringBuffer sb, int indent) {

    	// for indentation
		String indentStr = "";
		LeakInfoObject tempInfo = null;

		// Indents of 0 or less, and of 32 or more, give no indentation at all, not a capped one.
		if (indent > 0 && indent < MAX_INDENT) {
			for (int i = 0; i < indent; i++) {
				indentStr = indentStr + " ";
			}
		}

		// instanceID lets the receiver match the same collections across successive packets.
		sb.append(indentStr).append("<leaks instanceID=\"" + instanceID + "\">");
		
		// This throws NullPointerException if setLeakInfoList was never called or was given null.
		for (Iterator iter = leakInfoObjs.iterator(); iter.hasNext();) {
			tempInfo = (LeakInfoObject) iter.next();

			// add the indent + the leak string node
			sb.append(indentStr + "  ").append(tempInfo.descriptorString());
		}
		
		sb.append(indentStr).append("</leaks>");
    }
    
    /**
    Accessor.
    @return the instance ID.
    */
    public long getInstanceID() {
		return instanceID;
    }
    
    /**
     * @return the descriptor string for this collection.
     */
	public String toString() {

		// string buffer for building the XML descriptor -- same as appending XML at zero indent
		StringBuffer resultSbf = new StringBuffer("");
		// toString yields exactly the zero-indent XML.
		appendXML(resultSbf, 0);
		
		return resultSbf.toString();
	}
}
