/*
 * Holds one traced invocation in a Smartlink call tree, together with the coloring flag that links
 * calls across tiers. The factory picks an incoming node for the first frame of a stack and an
 * outgoing node otherwise. It returns null for invalid nodes and for top-level SAP RFC calls. The
 * constructor splits the raw flag into an inherited prefix (coloringFlag) and this hop's suffix
 * (currColorAddition). Nodes gather children through addChild or merge and sum statistics through
 * addStatistics. appendSmartlinkString walks the tree to produce output.
 */
package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.lib.aggregator.Event;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifier;
import com.sydalia.javaperf.lib.aggregator.SQLContributor;
import com.sydalia.javaperf.lib.aggregator.SQLContributors;
import com.sydalia.javaperf.lib.aggregator.ThreadStack;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SmartlinkNode {
    public static char SEPERATOR = ',';
    public static String INVOKED_TECH_SEPERATOR = System.getProperty("line.separator") + "\t@";
    
    public static String TOPLINE_COLOR = "S";
    public static char SEPARATOR_MINUS = '-';
    public static char INVOKED_COLOR = '~';
    public static char SEPARATOR_COLOR = SmartlinkNode.SEPARATOR_MINUS;
    /**
     * Two-character marker ("~-") that selects the SAP RFC parsing branch in the constructor.
     */
    public static String SAP_SEPARATOR_COLOR = String.valueOf(INVOKED_COLOR) + String.valueOf(SEPARATOR_COLOR);
    public static char SEPARATOR_IID = ':';
    public static char SEPARATOR_SEQUENCE_NUMBER = '#';

    public static String DEBUG_SEPERATOR = "#~#";

    public static final String EMPTY_STRING = "";
    public static final String BLANK_STRING = " ";
    
    public static String RMI_TYPE = "RMI";
    public static String JCO_TYPE = "SAP RFC";

    /**
     * Marks an endTime that has not been set yet; appendSmartlinkString in the incoming node skips
     * such nodes.
     */
    public static double STILL_PROCESSING = -1;
    
    protected static final ConfigurationManager configManager = ConfigurationManager.getInstance();
    /**
     * First character of the flag; it stays "S" for empty or blank flags.
     */
    protected String coloringType = TOPLINE_COLOR;
    protected String coloringFlag = EMPTY_STRING;
    protected String currColorAddition = EMPTY_STRING;
    protected boolean isDetailed = false;

    public double startTime;
    public double endTime = STILL_PROCESSING;
    String URL;
    String httpMethod;
    String type;
    public long invocations;
    public long duration;
    int maxSQLContributors;
    boolean is_root;
    public InvocationIdentifier invocationIdentifier;
    SQLContributors sqlContributors = null;
    /**
     * Synchronized list; callers that iterate it lock on the list itself.
     */
    List children = Collections.synchronizedList(new ArrayList());
    /**
     * Unparsed flag as passed to the constructor, returned by getColor.
     */
    private final String color;
    public boolean isValid = true;
    
    private static final Trace trace = Trace.getInstance(SmartlinkNode.class);

    public static SmartlinkNode getSmartlinkNode(String coloring, Event log_event, InvocationIdentifier invocationIdentifier, int maxSQLContributors, int prevStackSize) {
        SmartlinkNode newSmartlinkNode = null;
        
        try {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Create smartlink Node: stackSize:" + prevStackSize + " log_event.getType():" + log_event.getType() + " log_event.getClassName():" + log_event.getClassName());
            }

            // A previous stack size of 1 means this is the top frame, which becomes an incoming
            // node; deeper frames become outgoing nodes.
            if (prevStackSize == 1) {
                if (log_event.getType().equals(JCO_TYPE)) {
                    trace.log(TraceLevel.DEBUG, "Ignoring top level JCO type Smartlink Node. ClassMethod=" + invocationIdentifier.getFullName() + " color=" + coloring);
                    return null;
                }
                newSmartlinkNode = new SmartlinkIncomingNode(coloring, log_event, invocationIdentifier, maxSQLContributors);
            }
            else {
                newSmartlinkNode = new SmartlinkOutgoingNode(coloring, log_event, invocationIdentifier, maxSQLContributors);
            }
       } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Failed to create Smartlink node for " + invocationIdentifier.getFullName() + ". Returning null.", t);
            }
            return null;
        }

        // Nodes flagged invalid by the constructor (null or unparsable flag) are discarded here,
        // so callers only get usable nodes or null.
        if (newSmartlinkNode == null || newSmartlinkNode.isValid == false) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Returning null Smartlink node for " + invocationIdentifier.getFullName());
            }
            return null;
        }

        return newSmartlinkNode;
    }
    protected SmartlinkNode(String coloringFlag, Event event, InvocationIdentifier invocationIdentifier, int maxSQLContributors) {
        // Runs first so that type is set before the SAP RFC check below reads it.
        initialize(event, invocationIdentifier, maxSQLContributors);
        this.color = coloringFlag;
        this.coloringFlag = coloringFlag;
        try {
            if (coloringFlag == null) {
                this.coloringFlag = "";
                this.isValid = false;
            }
            else if (!EMPTY_STRING.equals(coloringFlag) && !BLANK_STRING.equals(coloringFlag)) {
                // A flag containing no '-' makes the substring calls throw; the catch below then
                // marks the node invalid.
                this.coloringType = coloringFlag.substring(0, 1);

                // SAP example: "S1-A2~-B3~C4" gives currColorAddition "~C4". The prefix is cut to
                // "S1-A2~-B3", then at its last '-', giving coloringFlag "S1-A2~".
                if (type.equals(JCO_TYPE) && coloringFlag.indexOf(SAP_SEPARATOR_COLOR) >= 0) {
                    this.currColorAddition = coloringFlag.substring(coloringFlag.lastIndexOf(INVOKED_COLOR));
                    String tmpcoloringFlag = coloringFlag.substring(0, coloringFlag.lastIndexOf(INVOKED_COLOR));	
                    this.coloringFlag = tmpcoloringFlag.substring(0, tmpcoloringFlag.lastIndexOf(SEPARATOR_COLOR));
                    trace.log(TraceLevel.DEBUG, "parsing SAP RFC color: coloringFlag=" + this.coloringFlag + " currColorAddition=" + this.currColorAddition);
                }
                else {
                    // Example: "S1-A2-B3" gives currColorAddition "-B3" and coloringFlag "S1-A2".
                    // For "S1-A2~x", the suffix "-A2~x" is cut to "~x" and coloringFlag is "S1".
                    this.currColorAddition = coloringFlag.substring(coloringFlag.lastIndexOf(SEPARATOR_COLOR));
                    this.coloringFlag = coloringFlag.substring(0, coloringFlag.lastIndexOf(SEPARATOR_COLOR));
                    // truncate currColorAddition to start at its last invoked-color marker
                    if (this.currColorAddition.indexOf(INVOKED_COLOR) >= 0) {
                        this.currColorAddition = this.currColorAddition.substring(this.currColorAddition.lastIndexOf(INVOKED_COLOR));
                    }
                    trace.log(TraceLevel.DEBUG, "parsing not SAP RFC color: coloringFlag=" + this.coloringFlag + " currColorAddition=" + this.currColorAddition);
                }
            }
            
            checkAndLogEmptyColorAddition();
            
            this.startTime = event.getEventTime();
        } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
                trace.log(TraceLevel.INFO, "Illegal coloring flag " + coloringFlag + " for " + invocationIdentifier.getFullName(), t);
            }
            this.isValid = false;
        }
    }
    
    public void addChild(String coloring, SmartlinkNode node) {
        children.add(node);
    }

    public void removeChild(SmartlinkNode node) {
        children.remove(node);
    }

    /**
     * Resets a node for reuse. Existing SQL contributors are reinitialized in place, and children
     * and counters are cleared. URL, method and type are replaced only when an event is given.
     */
    public void initialize(Event event, InvocationIdentifier classMethod, int maxSQLContributors) {
        this.invocationIdentifier = classMethod;
        if (event != null) {
            this.URL = event.getURI();
            this.httpMethod = event.getHttpMethod();
            this.type = event.getType();
        }
        this.endTime = STILL_PROCESSING;
        this.invocations = 0;
        this.duration = 0;
        this.maxSQLContributors = maxSQLContributors;
        if (sqlContributors != null)
            sqlContributors.initialize(maxSQLContributors);
        this.children.clear();
        this.is_root = false;
    }

    public SQLContributors getSQLContributors() {
        // Created lazily, with the current maxSQLContributors limit.
        if (sqlContributors == null)
            sqlContributors = new SQLContributors(maxSQLContributors);
        return sqlContributors;
    }

    /**
     * Attaches addend as a child; a null addend leaves the tree unchanged.
     */
    public synchronized void merge(ThreadStack stack, SmartlinkNode addend) {
        if (addend == null) {
            return;
        }
        children.add(addend);
    }

    public synchronized void addStatistics(ThreadStack stack, SmartlinkNode addend) {
        // The first non-null URL is kept; later addends do not overwrite it.
        if (this.URL == null) {
            this.URL = addend.URL;
        }

        if (addend.sqlContributors != null) {
            // Contributors are copied one by one into this node's own collection, which is created
            // if needed, so the addend's collection is not shared.
            for (Iterator i = addend.sqlContributors.iterator(); i.hasNext();) {
                SQLContributor contributor = (SQLContributor) i.next();
                getSQLContributors().addContributor(contributor.getDatabase(), contributor.getSqlStatement().getStatement(), contributor.getDuration(), contributor.getInvocations());
            }
        }
        this.invocations += addend.invocations;
        this.duration += addend.duration;

    }
    
    /**
     * The base node writes no record of its own and passes debugMode false to its children, so
     * debug fields appear only below nodes that forward the flag.
     */
    public void appendSmartlinkString(StringBuffer retVal, boolean debugMode, long startAggTime) {
        synchronized (children) {
            Iterator it = children.iterator();
            while ( it.hasNext() ){
                SmartlinkNode child = (SmartlinkNode) it.next();
                child.appendSmartlinkString(retVal, false, startAggTime);
            }
        }
    }

    protected void checkAndLogEmptyColorAddition() {
        // Does nothing unless DEBUG tracing is on, so the check has no cost in normal runs.
        if (!trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            return;
        }
        
        if (currColorAddition == null || currColorAddition.length() == 0) {
            StringBuffer errorMsgSbf = new StringBuffer("SmartlinkOutgoingNode: found empty current color addition. CurrColorAddition = ");
            errorMsgSbf.append(currColorAddition).append(". ColoringFlag = ").append(coloringFlag).append(".");
            trace.log(TraceLevel.DEBUG, errorMsgSbf.toString());
        }
    }
    
    public String getColor() {
        return color;
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer(this.getClass().getName()).append("\n")
                .append(" is_root:").append(is_root).append("\n")
                .append("classMethod:").append(invocationIdentifier).append("\n")
                .append("URL:").append(URL).append("\n")
                .append("httpMethod:").append(httpMethod).append("\n")
                .append("type:").append(type).append("\n")
                .append("invocations:").append(invocations).append("\n");
        // Children are printed recursively, each prefixed by a tab, so deeper levels nest inside
        // their parent's text.
        if (children.size() > 0) {
            sb.append("children:").append("\n");
            for (int i = 0; i < children.size(); ++i) {
                sb.append("\t").append(((SmartlinkNode) children.get(i)).toString());
            }
            sb.append("\n");
        }
        
        return sb.toString();
    }
}
