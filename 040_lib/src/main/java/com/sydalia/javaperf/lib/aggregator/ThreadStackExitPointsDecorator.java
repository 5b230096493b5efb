package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.lib.smartlink.SmartlinkOutgoingNode;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * The decorator handles all POP for the the leaving end point and assures none
 * of the the methods pushed inside the leaving end point are pushed to the
 * stack.
 */
public class ThreadStackExitPointsDecorator extends AbstractThreadStackDecorator {

    public static final Trace TRACE = Trace.getInstance(ThreadStackExitPointsDecorator.class);
    public static final String JDBC_INVOCATION_TYPE = "JDBC";

    private long insideEPDepth = 0;

    public ThreadStackExitPointsDecorator(IThreadStack decoratedThreadStack) {
        super(decoratedThreadStack);
    }

    /**
     * With smartlink coloring enabled, the logged connectivity indication is ignored and only an
     * outgoing smartlink node on the element counts as an exit point.
     */
    private boolean isExitPointLogged(ThreadStackElement stackElement, LoggerPassedData lpd) {
        boolean isLogged = Logger.NODE_CONNECTIVITY_EXIT_POINT.equals(lpd.getConnectivityIndication());
        if (SmartlinkManager.isColoringEnabled()) {
            isLogged = (stackElement.smartlinkNode != null) && (stackElement.smartlinkNode instanceof SmartlinkOutgoingNode);
        }
        return isLogged;
    }

    private boolean isExitPointFlagSet(ThreadStackElement stackElement) {
        // The element is the current exit point only if it equals the one recorded by
        // setSmartlinkExitPoint; under coloring it must also still carry a smartlink node.
        boolean isSet = stackElement.equals(getSmartlinkExitPoint());
        if (SmartlinkManager.isColoringEnabled()) {
            isSet = isSet && (stackElement.smartlinkNode != null);
        }
        return isSet;
    }

    /**
     * Records this element as the exit point, so isInsideExitPoint holds until the element is
     * popped and the flag cleared.
     */
    private void setExitPointFlag(ThreadStackElement stackElement) {
        // connectivity type 2 marks the node as an exit point
        stackElement.treeNode.setConnectivityType(2);
        setSmartlinkExitPoint(stackElement);
    }

    private void removetExitPointFlag() {
        setSmartlinkExitPoint(null);
    }

    public boolean isInsideExitPoint() {
        return super.isInsideExitPoint();
    }

    /**
     * Processes the PUSH. Inside an exit point only the nesting depth is
     * counted; otherwise the push is delegated and the new top of the stack
     * is marked with its connectivity and destination.
     *
     * @param lpd
     */
    public void processPush(LoggerPassedData lpd, GlobalData globalData) {
        // Pushes arriving while inside an exit point never reach the decorated stack;
        // insideEPDepth counts them so their pops can be matched and swallowed.
        if (isInsideExitPoint()) {
            // were inside the EndPoint -> we neglect adding methods to the
            // stack as we're inside the EP's children.
            // Just increment the counter.
            insideEPDepth++;
        } else {
            // The method goes to the decorated stack.
            getDecoratedThreadStack().processPush(lpd, globalData);
            // Adding the ending point flag to the top of the stack:
            if (size() > 0) {
                ThreadStackElement lastElem = (ThreadStackElement) getStack().peek();
                if (isExitPointLogged(lastElem, lpd)) {
                    setExitPointFlag(lastElem);
                } else {
                    // A non-exit connectivity indication is still copied to the tree node; a null
                    // one leaves the node's type unchanged.
                    if (lpd.getConnectivityIndication() != null) {
                        lastElem.treeNode.setConnectivityType(lpd.getConnectivityIndication());
                    }
                }
                // The destination is recorded for every pushed element, exit point or not.
                if (lpd.getDestination() != null) {
                    lastElem.treeNode.setDestination(lpd.getDestination());
                }
            } else {
                if (TRACE.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    TRACE.log(TraceLevel.DEBUG, "Skipped push for :" + lpd.getClassName() + " of type " +
                            lpd.getInvocationType() + " - inside the End Point. ");
                }
            }
        }
    }

    /**
     * Processes a pop, clearing the exit point flag when the exit point
     * element itself is popped.
     *
     * @param lpd
     */
    public long processPop(LoggerPassedData lpd) {

        // Pops of children counted in insideEPDepth answer -1 without touching the decorated
        // stack; pop() later decrements the counter.
        if (insideEPDepth > 0) {
            // this pop belongs to a push that was not added to the stack
            // (inside an exit point), so return -1:
            return -1;
        } else if (size() != 0) {
            ThreadStackElement lastElem = (ThreadStackElement) getStack().peek();

            // Popping the exit point element itself clears the flag before delegating, so later
            // pushes go to the stack again.
            if (isExitPointFlagSet(lastElem)) {
                removetExitPointFlag();
            }
        }

        // getting to the decorated stack
        long popStatus = getDecoratedThreadStack().processPop(lpd);
        return popStatus;
    }

    /**
     * Must mirror processPush: counted inner pushes only decrement the counter, so the real stack
     * stays balanced.
     */
    public void pop() {
        if (insideEPDepth > 0) {
            insideEPDepth--;
        } else {
            getDecoratedThreadStack().pop();
        }
    }

}
