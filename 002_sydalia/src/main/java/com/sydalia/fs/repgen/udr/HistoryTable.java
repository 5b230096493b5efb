/*
 * History table with table type 3. After the base Table setup it also initialises its time field
 * and default joins, then reads the "gmt_time" flag.
 */
package com.sydalia.fs.repgen.udr;

import org.jdom.Element;

/**
 * Represents history table 
 **/
public class HistoryTable extends Table {

    /**
     * isGMTTime is true when the table's "gmt_time" attribute is "true"
     */ 
    boolean isGMTTime = false;
    
    public HistoryTable(boolean userDefined) {
        super(userDefined);
        type = 3;
    }
    
    protected void init(Element xmlNode) {
        super.init(xmlNode);
        initTimeField(xmlNode);
        initDefaultJoins(xmlNode);
        String gmtTimeStr = xmlNode.getAttributeValue("gmt_time");
        // The match ignores case; a missing or other value leaves the flag false.
        if(gmtTimeStr != null && gmtTimeStr.equalsIgnoreCase("true")) {
            isGMTTime = true;
        }        
    }
    
    public boolean isGMTTime() {
        return isGMTTime;
    }
}
