/*
 * Lookup table with table type 1 that also reads its "related" child elements into RelatedSummary
 * entries. getRelatedSummaryAlt returns the table of the first entry, in document order, whose
 * dependency holds for the given selection, or null when none does.
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Represents lookup table
 **/
public class LookupTable extends Table {
    
    ArrayList<RelatedSummary> relatedSummaries = new ArrayList<RelatedSummary>();
    
    public LookupTable(boolean userDefined) {
        super(userDefined);
        type = 1;
    }
    
    protected void init(Element xmlNode) {
        super.init(xmlNode); 
        List<Element> children = XmlUtility.getChildren(xmlNode, "related");
        for(Iterator<Element> it = children.iterator(); it.hasNext();) {
            Element summary = it.next();
            RelatedSummary s = new RelatedSummary(summary);
            relatedSummaries.add(s);
        }
    }
    
    public Table getRelatedSummaryAlt(UserSelection subRep){
        for(Iterator<RelatedSummary> it = relatedSummaries.iterator();it.hasNext();) {
            RelatedSummary rs = it.next();
            Table rt = rs.relatedTable(subRep);
            // A null from Table.getTable also falls through to the next entry.
            if (rt != null) {
                return rt;
            }
        }
        return null;
    }

    
    /**
     * One "related" entry: a table name and an optional dependency, taken from the "table" and
     * "depend" attributes.
     */
    private static class RelatedSummary {
        
        String name; 
        Dependency depenency;
        
        RelatedSummary (Element summary) {
            name = summary.getAttributeValue("table");
            String dependRef = summary.getAttributeValue("depend");
            if (dependRef != null) {
                depenency = Dependency.getDependency(dependRef);
            }
        }
        
        Table relatedTable(UserSelection us){
            // An entry without a "depend" attribute matches every selection.
            if (depenency == null || depenency.isTrue(us)) {
                return Table.getTable(name);
            }
            else return null;
        }
    }
}
