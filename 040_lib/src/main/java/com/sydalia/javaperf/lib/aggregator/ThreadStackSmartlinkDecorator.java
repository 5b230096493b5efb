package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.lib.smartlink.SmartlinkNode;
import com.sydalia.javaperf.lib.smartlink.SmartlinkUUIDGenerator;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * The purpose of this class is to isolate the SmartLink functionality from
 * the standard ThreadStack processing (see decorator pattern).
 *  
 */
public class ThreadStackSmartlinkDecorator extends AbstractThreadStackDecorator
{
    private static final Trace trace = Trace.getInstance(ThreadStackSmartlinkDecorator.class);

    public ThreadStackSmartlinkDecorator(IThreadStack decoratedThreadStack)
    {
        super(decoratedThreadStack);
    }
    
    public long processPop(LoggerPassedData lpd)
    {
        if (size() == 0)
            return 0;
        
        // The top element is only peeked here; the actual pop is left to the decorated stack at
        // the end, so the SmartLink node is updated while the element is still reachable.
        ThreadStackElement poppedElement = (ThreadStackElement) getStack().peek();  
               
        // Duration is the pop timestamp minus the push timestamp of the same element, e.g. pushed
        // at 1000 and popped at 1250 gives 250.
        long eventDuration = lpd.getEventTimestamp() - poppedElement.pushEvent.eventTime;
                
        // Update SmartLink node information.
        if (poppedElement.smartlinkNode != null) 
        {
            poppedElement.smartlinkNode.invocations++; 
            poppedElement.smartlinkNode.duration += eventDuration;
            poppedElement.smartlinkNode.endTime = lpd.getEventTimestamp();

            SQLInfos sql = poppedElement.pushEvent.sql;
            
            // A start was recorded for this SQL at push time, so every valid SQL on a node must
            // end either as a full contributor or by removing that in-process entry.
            if (sql != null && sql.isValid()) {
            	// Check if it's still relevant to add this SQL to Smartlink contributors
            	if (!ThreadStack.eventTooShort(eventDuration, lpd.getMinSqlThreshold()))
            		poppedElement.smartlinkNode.getSQLContributors().
            		addSmartlinkContributor(sql, poppedElement.pushEvent.eventTime, eventDuration, 1);
            	else { // The in-process contributor completed with a duration below the threshold. Remove it
            		// Removal is keyed by the SQL and its push time, the same pair that was used
            		// when the start was added.
            		poppedElement.smartlinkNode.getSQLContributors().
            			removeInProcessContributor(sql, poppedElement.pushEvent.eventTime);
                	if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                		trace.log(TraceLevel.VERBOSE, "Smartlink SQL filtered by threshold: '" + sql.getSql() 
                				+ "' " + "duration=" + eventDuration + " " + "threshold=" + 
                				lpd.getMinSqlThreshold());
            	}
            		
            }            
        }                     
            
        // Delegating last keeps the pop itself, and its returned value, entirely under the
        // decorated stack's control.
        return super.processPop(lpd);
    }


    public void processPush(LoggerPassedData lpd, GlobalData globalData)
    {
        // The push is first handled by the decorated stack; if it left the stack empty
        // (the push was ignored), no SmartLink processing is done either.
        super.processPush(lpd, globalData);
        
        // Size is read after the decorated push, so 1 means the pushed element became the stack
        // root.
        int size = size();
        if (size == 0)
            return;
        
        // if SmartLink coloring is enabled -> attach a SmartLink node to the pushed element when a color applies
        if (SmartlinkManager.isColoringEnabled())
        {
        	ThreadStackElement lastElem =  (ThreadStackElement) getStack().peek();
        	String smartlinkColor = null;        	
            // A color is computed only for a transaction root at the bottom of the stack, when an
            // incoming color is pending, for an exit point, or for a valid SQL; other pushes get
            // no SmartLink node.
            if ((SmartlinkManager.isSmartlinkTransactionRoot(lpd.getMessageType(), lpd.getInvocationType()) && size == 1) || 
            	Logger.getIncomingColor() != null || lpd.getConnectivityIndication() == Logger.NODE_CONNECTIVITY_EXIT_POINT ||
            	(lpd.getSql() != null && lpd.getSql().isValid()))
            {
            	smartlinkColor = calculateSmartlinkColoring(lpd, size);            	
            }       	
            
            if (smartlinkColor != null) 
            {  		
                // Case of a "root element" of a Stack.
            	if (size == 1) 
	            {
            		// A root element gets its node unconditionally once a color exists; children
            		// below depend on this node being present.
            		lastElem.smartlinkNode = SmartlinkNode.getSmartlinkNode(
            				smartlinkColor, lastElem.pushEvent, lpd.getInvocationIdentifier(),
            				lpd.getTopNSQL(), size);
	            }
	            else {
	                // Any other element in the Stack
	                SmartlinkNode sParentNode = ((ThreadStackElement) getStack().firstElement()).smartlinkNode;
	                    
	                // If a "root element" was filtered out, or we are inside an exit point,
	                // do not process children
            		if (sParentNode != null && !isInsideExitPoint()) {
   	                
	                    // get a SmartLink node for the current node
            			lastElem.smartlinkNode = SmartlinkNode.getSmartlinkNode(
            					smartlinkColor, lastElem.pushEvent, lpd.getInvocationIdentifier(),
            					lpd.getTopNSQL(), size);
      
            			// Add the current SmartLinkNode to the parent SmartLinkNode (the root element of the Tree)
	                    if (lastElem.smartlinkNode != null)
	                        sParentNode.addChild(smartlinkColor, lastElem.smartlinkNode);
	                }
	            }
            	// The SQL start is recorded only when a node was actually attached, so processPop
            	// finds a matching in-process entry to complete or remove.
            	if (lastElem.smartlinkNode != null && lpd.getSql() != null && lpd.getSql().isValid()) {
            		lastElem.smartlinkNode.getSQLContributors().addSmartlinkContributorStart(lpd.getSql(), lpd.getEventTimestamp());
            	}
            }         
        }            
    }
    
    
    
// ------------------------------------------------------------------------------------------------
// Smartlink logic
// ------------------------------------------------------------------------------------------------
    
    /**
     * Determines whether the current invocation is the 'root of a new transaction',
     * and if so, assigns a color to it.
     * 
     * In case of an EJB server message, the method checks whether a Portable
     * Interceptor hook was invoked (this ensures the logger call is on the server
     * side, and not the client); otherwise the call is ignored.
     * 
     * This method assumes it was called in case of a "Logger push".
     *
     */
    private static String calculateSmartlinkColoring(
            LoggerPassedData lpd, 
            int stackSize)   
    {
        // EJB server message
        if (lpd.getMessageType() == 3) {
            // Only the value 4 in the thread-local indication lets an EJB server message through;
            // any other value drops the call without a color.
            if ((((Integer)Logger.smartlinkClientServerIndication.get()).intValue() != 4)) {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, 
                        "Logger EJB server call: Portable Interceptor not called, call ignored");
                }
                return null;
            } else {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, 
                        "Logger EJB server call: Portable Interceptor called, " +
                        "logger call will be processed");
                }
                // The indication is reset to 0 after it is consumed, so one interceptor call
                // admits a single logger push.
                Logger.smartlinkClientServerIndication.set(new Integer(0));
            }
        }
                
        // Anything that is not an exit point, including an unset indication, is treated as an
        // entry point.
        boolean isEntryPoint = (lpd.getConnectivityIndication() != Logger.NODE_CONNECTIVITY_EXIT_POINT); 
               
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) 
        {
            trace.log(TraceLevel.VERBOSE, 
                    "SmartLink flags set. isEntryPoint=" + isEntryPoint + 
                    ", stack size = " + stackSize + 
                    ", connectivityIndication = " + lpd.getConnectivityIndication());
        }                        
            
        // Build the color
        String smartlinkColor = buildColor(lpd, isEntryPoint);        
        
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
        {
            if (isEntryPoint)
            {
                trace.log(TraceLevel.DEBUG, 
                	"SmartLink Top line color was set. messageType = " +
                	lpd.getMessageType() + 
                	"; className = " + 
                	lpd.getClassName() + 
                	"; methodName = " + 
                	lpd.getMethodName() + 
                	"; Smartlink color = " + smartlinkColor);
            }
            else
            {
                trace.log(TraceLevel.DEBUG, 
                	"SmartLink @-line color was set. messageType = " +
                	lpd.getMessageType() + 
                	"; className = " + 
                	lpd.getClassName() + 
                	"; methodName = " + 
                	lpd.getMethodName() + 
                	"; Smartlink color = " + smartlinkColor);
            }
        }
          
        // Reset this value after use
        Logger.setIncomingColor(null);
                
        // Null is returned when no color could be built, which leaves the pushed element without a
        // SmartLink node.
        return smartlinkColor;
    }    
    

    
    /**
     * Build the 'color' of the given stack element.
     * 
     * The color is built as:
     * 
     *   [previous app tier color][separator][current app tier color][sequence number]
     * 
     * The separator is SEPARATOR_COLOR for entry points and INVOKED_COLOR for exit points;
     * the sequence number is only added for the root of a new SmartLink transaction.
     */
    private static String buildColor(LoggerPassedData lpd, boolean isEntryPoint)
    {
        // Parts default to empty strings, so a missing piece simply drops out of the
        // concatenation.
        String prevApptierColor = "";
        String currApptierColor = "";
        String sequenceNumber = "";
        char separator = SmartlinkNode.SEPARATOR_COLOR;
        
        // For entry point method calls, the current application tier color will be the jvmId.
        // For exit point method calls, the transaction color is used as the previous app-tier-color
        if (isEntryPoint)
        {
            String jvmId = ConfigurationManager.getInstance().getJvmId();
            // Without a JVM id no entry point color can be built, so the whole color is abandoned.
            if (jvmId == null)
            {
                return null;               
            }
            // We are in an EntryPoint without an incoming color,
            // i.e. the previous color is a TOPLINE_COLOR, this is the "root" of a Smartlink
            // transaction. Add the sequence number.
            if (Logger.getIncomingColor() == null)
            {
                // No incoming color means this is a new transaction: it starts from the top-line
                // color and gets a generated sequence suffix, making each root color distinct.
                prevApptierColor = SmartlinkNode.TOPLINE_COLOR;
                sequenceNumber = SmartlinkNode.SEPARATOR_SEQUENCE_NUMBER + 
                	SmartlinkUUIDGenerator.generateSmartlinkUUID(jvmId);
            }
            // We are in an EntryPoint and an incoming color was set -> use it.
            else
            {
                prevApptierColor = Logger.getIncomingColor().toString();
            }
            currApptierColor = jvmId + SmartlinkNode.SEPARATOR_IID;
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            {
                trace.log(TraceLevel.VERBOSE, "SmartLink buildColor for entry point: prevApptierColor = " + 
                    prevApptierColor);
                trace.log(TraceLevel.VERBOSE, "SmartLink buildColor for entry point: currApptierColor = " + 
                    currApptierColor);
            }
        }
        else
        {
            // Exit points chain from the current transaction color; without one there is nothing
            // to extend and null is returned.
            prevApptierColor = Logger.getTransactionColor();
            if (prevApptierColor == null)
            {
                return null;
            }

            separator = SmartlinkNode.INVOKED_COLOR;
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            {
                trace.log(TraceLevel.VERBOSE, "SmartLink buildColor for exit point: prevApptierColor = " + 
                    prevApptierColor);
            }
        }

        // If we are in a SAP connector exit point, append the sap system to the "current app tier color"
        if (lpd.getMessageType() == 12 
            && lpd.getSapSystem() != null && !lpd.getSapSystem().equals(""))
        {
        		// For message type 12 with a non-empty SAP system this replaces, rather than
        		// extends, the value set above, so an entry point JVM id part is discarded here.
        		currApptierColor = SmartlinkNode.SEPARATOR_COLOR + lpd.getSapSystem() + SmartlinkNode.SEPARATOR_IID
                + lpd.getInvocationIdentifier().getBase64Hash(); // Build a 'SAP invocation identifier' for the current node
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
            {
                trace.log(TraceLevel.VERBOSE, "SmartLink buildColor for SAP exit point: currApptierColor = " + 
                    currApptierColor);
            }
        }
        else
        {
            // Append the invocation identifier hash of the current node.
            currApptierColor = currApptierColor + lpd.getInvocationIdentifier().getBase64Hash();
        }
        
        
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
        {
            trace.log(TraceLevel.VERBOSE, "SmartLink buildColor: currApptierColor = " + 
                currApptierColor);
            // Trace output omits the sequence number, so it can differ from the returned color for
            // transaction roots.
            trace.log(TraceLevel.VERBOSE, "SmartLink buildColor: full color = " + 
                    (new StringBuffer(prevApptierColor).append(separator).append(currApptierColor))
                    );
        }
        
        // Return the combined color
        return (new StringBuffer(prevApptierColor).
                append(separator).
                append(currApptierColor).append(sequenceNumber)).toString();
    }        
}
