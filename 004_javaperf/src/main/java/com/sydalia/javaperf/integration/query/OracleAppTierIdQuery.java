package com.sydalia.javaperf.integration.query;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * <p>
 * The OracleAppTierIdQuery object runs a request to the i3 Focal Point
 * to look up an Oracle Apps tier ID.
 * </p>
 *
 */
public class OracleAppTierIdQuery extends InfrastructureQuery {
   
    //The name of the file that contains the XML queries to use
    private static final String CUSTOM_PREDEFINED_QUERIES = "in_je_predefined_queries.xml";
    private static final Trace trace = Trace.getInstance(OracleAppTierIdQuery.class);
    /**
     * Stays null until a query returns at least one row; an empty result leaves any earlier value
     * in place.
     */
    private String oracleAppTierId;
   
    /**
     * Constructs a new OracleAppTierIdQuery that will set an Oracle Application
     * Tier ID that matches the Java Perf ID.
     * @param type the type of Oracle App Tier query to execute; its query
     * name selects the predefined query that is run.
     */
    public OracleAppTierIdQuery(OracleAppTierIdQueryType type) {
        // The query type decides which predefined query runs; no cache is used for this lookup.
        super(CUSTOM_PREDEFINED_QUERIES, type.getMyQueryName());
        trace.log(TraceLevel.DIAGNOSTIC, "Running query with name: " + type.getMyQueryName());
    }

    public String getOracleAppTierId() {
    	return oracleAppTierId;
    }
    
    protected void processResults(Document doc) throws InfrastructureQueryException {
    	// Serializes the whole response on every call, whatever the trace level.
    	trace.log(TraceLevel.DIAGNOSTIC, new XMLOutputter().outputString(doc));
        List rows = doc.getRootElement().getChild("rowset").getChildren("row");
       
        // When several rows come back, each overwrites the field, so only the last row's
        // ORA_APP_TIER_ID is kept.
        if ((rows != null) && (rows.iterator().hasNext())) {
            //The last row's value wins
            for (Iterator i = rows.iterator(); i.hasNext(); ) {
                Element row = (Element) i.next();
                oracleAppTierId = row.getChildText("ORA_APP_TIER_ID");
            }                        
        } else {
        	trace.log(TraceLevel.ERROR, "The query to the focal point returned no results.  Not setting oracleAppTierId");
        }
    }
    
}
