/*
 * Forwards every IThreadStack call to one wrapped stack and returns its result unchanged, so a
 * subclass overrides only the calls it wants to intercept and inherits plain pass-through for the
 * rest. The wrapped stack is fixed once by the constructor and reached by subclasses through
 * getDecoratedThreadStack. Decorators can be stacked, since the wrapped object may itself be
 * another decorator. The log helper gives subclasses one place to report errors and debug text
 * through a Trace.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Stack;

public abstract class AbstractThreadStackDecorator implements IThreadStack
{
    /**
     * Assigned only by the constructor through the private setter, so it never changes after
     * construction. It is not checked for null.
     */
    private IThreadStack decoratedThreadStack = null;

    /**
     * A null argument is accepted here, but every forwarded call then throws NullPointerException
     * when it dereferences the wrapped stack.
     */
    public AbstractThreadStackDecorator(IThreadStack decoratedThreadStack)
    {
        setDecoratedThreadStack(decoratedThreadStack);
    }

    @Override
    public long processPop(LoggerPassedData lpd)
    {
        return getDecoratedThreadStack().processPop(lpd);
    }

    @Override
    public void processPush(LoggerPassedData lpd, GlobalData globalData)
    {
        // Pass-through push. A subclass overriding it must call the wrapped stack's processPush or
        // the push does not happen at all.
        getDecoratedThreadStack().processPush(lpd, globalData);
    }

    @Override
    public void clear()
    {
        getDecoratedThreadStack().clear();
    }

    @Override
    public void clearThreadStack()
    {
        getDecoratedThreadStack().clearThreadStack();
    }

    @Override
    public boolean isDirty()
    {
        return getDecoratedThreadStack().isDirty();
    }

    @Override
    public boolean isBadCPU()
    {
        return getDecoratedThreadStack().isBadCPU();
    }

    @Override
    public void setBadCPU(boolean b)
    {
        getDecoratedThreadStack().setBadCPU(b);
    }

    @Override
    public void keepFreePerformanceTreeNode(PerformanceTreeNode node)
    {
        getDecoratedThreadStack().keepFreePerformanceTreeNode(node);
    }

    @Override
    public String getName()
    {
        return getDecoratedThreadStack().getName();
    }

    @Override
    public int size()
    {
        return getDecoratedThreadStack().size();
    }

    @Override
    public void pop()
    {
        getDecoratedThreadStack().pop();
    }

    @Override
    public ThreadStackElement get(int index)
    {
        return getDecoratedThreadStack().get(index);
    }

    @Override
    public ThreadStackElement peek()
    {
        return getDecoratedThreadStack().peek();
    }

    @Override
    public long registerException(LoggerPassedData lpd, GlobalData globalData)
    {
        return getDecoratedThreadStack().registerException(lpd, globalData);
    }

    @Override
    public ThreadStackElement topLevelElement()
    {
        return getDecoratedThreadStack().topLevelElement();
    }

    @Override
    public String getOutgoingColor()
    {
        return getDecoratedThreadStack().getOutgoingColor();
    }

    @Override
    public String getTransactionColor()
    {
        return getDecoratedThreadStack().getTransactionColor();
    }

    @Override
    public boolean isInsideExitPoint()
    {
        return getDecoratedThreadStack().isInsideExitPoint();
    }

    @Override
    public String getEntryPointType()
    {
        return getDecoratedThreadStack().getEntryPointType();
    }

    @Override
    public String getEntryPointName()
    {
        return getDecoratedThreadStack().getEntryPointName();
    }

    @Override
    public boolean isEncounteredServiceRequest()
    {
        return getDecoratedThreadStack().isEncounteredServiceRequest();
    }

    @Override
    public void setEncounteredServiceRequest(boolean b)
    {
        getDecoratedThreadStack().setEncounteredServiceRequest(b);
    }

    @Override
    public int getMaxDepth()
    {
        return getDecoratedThreadStack().getMaxDepth();
    }

    @Override
    public ThreadStackElement getThreadStackElement()
    {
        return getDecoratedThreadStack().getThreadStackElement();
    }

    @Override
    public PerformanceTreeNode getPerformanceTreeNode(Event event, InvocationIdentifier method, int maxSQLContributors, Object arguments)
    {
        return getDecoratedThreadStack().getPerformanceTreeNode(event, method, maxSQLContributors, arguments);
    }

    @Override
    public Stack getStack()
    {
        return getDecoratedThreadStack().getStack();
    }

    @Override
    public Thread getThread()
    {
        return getDecoratedThreadStack().getThread();
    }

    public ThreadStackElement getSmartlinkExitPoint()
    {
        return getDecoratedThreadStack().getSmartlinkExitPoint();
    }

    public void setSmartlinkExitPoint(ThreadStackElement tse)
    {
        getDecoratedThreadStack().setSmartlinkExitPoint(tse);
    }

    /**
     * Protected so subclasses can run the wrapped stack's work before or after their own.
     */
    protected IThreadStack getDecoratedThreadStack()
    {
        return decoratedThreadStack;
    }

    private void setDecoratedThreadStack(IThreadStack decoratedThreadStack)
    {
        this.decoratedThreadStack = decoratedThreadStack;
    }

    /**
     * Logs through the given Trace under this decorator as the source.
     */
    protected void log(Trace trace, Object o)
    {
        // A Throwable is logged at ERROR whatever level is enabled, with the throwable passed
        // along as the detail object.
        if (o instanceof Throwable) {
            trace.log(TraceLevel.ERROR, this, "Error on ThreadStack decorator:", o);
        } else if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, o.toString());
        }
    }
}
