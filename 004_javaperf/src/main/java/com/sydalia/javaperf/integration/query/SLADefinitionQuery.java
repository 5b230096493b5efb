/*
 * Loads red and yellow SLA thresholds for one technology's instances by running the predefined
 * query "GetSLADefinitionsByTech", and passes CachedQuery a cache file path built from that
 * technology. processResults rebuilds a map from the result rows, keyed by instance id, and getSLA
 * looks entries up in it. The map starts empty, so getSLA returns null for every id until results
 * have been processed.
 */
package com.sydalia.javaperf.integration.query;

import com.sydalia.javaperf.util.ConfigManager;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * <p>The SLADefinitionQuery object runs a request to the i3 Focal Point
 * to gather the SLAs for the various instances.</p>
 *
 * <p>The getSLA method returns the SLADefinition for the
 * passed-in instance id.</p>
 */
public class SLADefinitionQuery extends CachedQuery {
    
    //The name of the file that contains the XML queries to use
    private static final String CUSTOM_PREDEFINED_QUERIES = "in_je_predefined_queries.xml";
    
    /**
     * Keys are Integer instance ids. A later row with the same id replaces the earlier entry,
     * because put overwrites.
     */
    private HashMap SLAs;
    
    /**
     * Constructs a new SLADefinitionQuery that will query the i3 Focal Point
     * for a list of SLAs for each instance that matches a certain technology.
     */
    public SLADefinitionQuery(String technology) {
        super(CUSTOM_PREDEFINED_QUERIES, "GetSLADefinitionsByTech", getCacheFileName(technology));
        SLAs = new HashMap();
    }
    
    /**
     * Appends "/i3-sla-<technology>-cache.xml" to the global config directory; for example,
     * technology "tux" gives "<configdir>/i3-sla-tux-cache.xml".
     */
    public static String getCacheFileName(String technology) {
        StringBuffer temp = new StringBuffer(ConfigManager.getGlobalConfigDirectoryName());
        temp.append("/");
        temp.append("i3-sla-");
        temp.append(technology);
        temp.append("-cache.xml");
        return temp.toString();
    }
    
    protected void processResults(Document doc) throws JDOMException, InfrastructureQueryException {
        // Clearing first makes each result set replace the previous one rather than merge with it.
        SLAs.clear();
        
        List rows = doc.getRootElement().getChild("rowset").getChildren("row");
        for (Iterator i = rows.iterator(); i.hasNext(); ) {
            Element row = (Element) i.next();
            String instanceID = row.getChildText("INVD_INCE_ID");
            String redSLA = row.getChildText("INVD_RED");
            String yellowSLA = row.getChildText("INVD_YELLOW");
            String updateTime = row.getChildText("INVD_UPDATE_TIME");
            // If the update time is missing, or parsing it throws anything, the row falls back to
            // the current time, so it is still stored.
            Date updateDate = null;
            try {
                if (updateTime != null) {
                    updateDate = parseDate(updateTime);
                } else {
                    updateDate = new Date();
                }
            } catch (java.text.ParseException pe) {
                pe.printStackTrace();
                updateDate = new Date();
            } catch (Throwable th) {
                th.printStackTrace();
                updateDate = new Date();
            }
            
            // A missing or non-numeric id or threshold throws an unchecked exception here, which
            // ends the loop and leaves only the rows stored before it in the map.
            SLAs.put(new Integer(instanceID),
            new SLADefinition(Integer.parseInt(instanceID), Double.parseDouble(redSLA),
            Double.parseDouble(yellowSLA), updateDate));
        }
    }
    
    /**
     * Returns null when no processed row carried this id.
     */
    public SLADefinition getSLA(int instanceID) {
        Integer key = new Integer(instanceID);
        return (SLADefinition) SLAs.get(key);
    }
    
    /**
     * Holds one row's values; each field is set only in the constructor and has no setter.
     */
    public class SLADefinition {
        private int instanceId;
        private double red;
        private double yellow;
        private Date updateTime;
        
        public SLADefinition(int instanceId, double redSLA, double yellowSLA, Date updateTime) {
            this.instanceId = instanceId;
            this.red = redSLA;
            this.yellow = yellowSLA;
            this.updateTime = updateTime;
        }
        
        public int getInstanceId() {
            return instanceId;
        }
        
        public double getRedSLA() {
            return red;
        }
        
        public double getYellowSLA() {
            return yellow;
        }
        
        public Date getUpdateTime() {
            return updateTime;
        }
        
        /**
         * Prints one field per line inside braces, with the class name first.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getName() + "{\n");
            sb.append("   instanceId: " + instanceId + "\n");
            sb.append("   redSLA: " + red + "\n");
            sb.append("   yellowSLA: " + yellow + "\n");
            sb.append("   updateTime: " + updateTime + "\n");
            sb.append("}\n");
            return sb.toString();
        }
    }
}
