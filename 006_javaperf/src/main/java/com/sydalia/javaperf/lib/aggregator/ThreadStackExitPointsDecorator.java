package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.lib.smartlink.SmartlinkOutgoingNode;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * This class decorates {@code IThreadStack} in order to handle exit points
 */
public class ThreadStackExitPointsDecorator extends AbstractThreadStackDecorator
{
    public static final Trace TRACE = Trace.getInstance(ThreadStackExitPointsDecorator.class);

    /** Marker put as an invocation type for JDBC profiling */
    public static final String JDBC_INVOCATION_TYPE = "JDBC";

    /** An "exit point depth" */
    private long insideEPDepth = 0;




    public ThreadStackExitPointsDecorator(IThreadStack decoratedThreadStack)
    {
        super(decoratedThreadStack);
    }

    /**
     * Returns true if the last {@code ThreadStackElement} is an exit point
     */
    private boolean isExitPointLogged(ThreadStackElement stackElement, LoggerPassedData passedData)
    {
        // Without coloring, the exit point is decided by the logger's connectivity indication.
        // With coloring enabled, this result is replaced by a check for whether the element's
        // smartlink node is an outgoing node.
        boolean isLogged = Logger.NODE_CONNECTIVITY_EXIT_POINT.equals(passedData.getConnectivityIndication());
        if (SmartlinkManager.isColoringEnabled())
        {
            isLogged = (stackElement.smartlinkNode != null && ((Object) stackElement.smartlinkNode instanceof SmartlinkOutgoingNode));
        }
        return isLogged;
    }

    /**
     * Returns true if the exiting {@code ThreadStackElement} marks the end of the exit point
     */
    private boolean isExitPointFlagSet(ThreadStackElement stackElement)
    {
        // Matches the element that opened the exit point. With coloring, it also needs a smartlink
        // node.
        boolean isSet = stackElement.equals(getSmartlinkExitPoint());
        if (SmartlinkManager.isColoringEnabled())
        {
            isSet = isSet && (stackElement.smartlinkNode != null);
        }
        return isSet;
    }

    /**
     * Sets the end-of-exit-point flag to {@link ThreadStackElement}
     */
    private void setExitPointFlag(ThreadStackElement stackElement)
    {
        // Connectivity type 2 marks an exit point node
        stackElement.treeNode.setConnectivityType(2);
        // Setting the first element on stack as a current smartlink exit point
        setSmartlinkExitPoint(stackElement);
    }

    /**
     * Removes the end-of-exit-point flag
     */
    private void removetExitPointFlag()
    {
        setSmartlinkExitPoint(null);
    }

    @Override
    public boolean isInsideExitPoint()
    {
        return super.isInsideExitPoint();
    }

    @Override
    public void processPush(LoggerPassedData passedData, GlobalData globalData)
    {

        // While an exit point is open, nested pushes are not forwarded; they only raise
        // insideEPDepth.
        if (isInsideExitPoint())
        {
            // Skipping all the events until exit point is left
            insideEPDepth++;
        }
        else
        {
            getDecoratedThreadStack().processPush(passedData, globalData);

            if (size() > 0)
            {
                // Getting 1st element of stack;
                ThreadStackElement lastElem = (ThreadStackElement)getStack().peek();
                if (isExitPointLogged(lastElem, passedData))
                {
                    setExitPointFlag(lastElem);
                }
                else if (passedData.getConnectivityIndication() != null)
                {
                    // If not exit point but connectivity
                    lastElem.treeNode.setConnectivityType(passedData.getConnectivityIndication());
                }
                if (passedData.getDestination() != null)
                {
                    // Setting destination for last element
                    lastElem.treeNode.setDestination(passedData.getDestination());
                }
            }
            else
            {
                if (TRACE.isTraceLevelEnabled(TraceLevel.DEBUG))
                {
                    TRACE.log(TraceLevel.DEBUG, "Skipped push for :" + passedData.getClassName() + " of type "
                            + passedData.getInvocationType() + " - inside the End Point. ");
                }
            }
        }
    }

    @Override
    public long processPop(LoggerPassedData passedData)
    {
        // Returning -1 tells the caller nothing was popped. The depth itself is reduced in pop(),
        // not here.
        if (insideEPDepth > 0)
        {
            // Do not pop elements while inside the EP
            return -1;
        }
        else
        {
            if (size() != 0)
            {
                ThreadStackElement lastElem = (ThreadStackElement)getStack().peek();
                // When the element that opened the exit point is being popped, the flag is cleared
                // first so later pushes are forwarded again.
                if (isExitPointFlagSet(lastElem))
                {
                    removetExitPointFlag();
                }
            } // if
        } // else
        long popStatus = getDecoratedThreadStack().processPop(passedData);
        return popStatus;
    }

    @Override
    public void pop()
    {
        // Each swallowed push is balanced here before any real element is removed.
        if (insideEPDepth > 0)
        {
            insideEPDepth--;
        }
        else
        {
            getDecoratedThreadStack().pop();
        }
    }
}
