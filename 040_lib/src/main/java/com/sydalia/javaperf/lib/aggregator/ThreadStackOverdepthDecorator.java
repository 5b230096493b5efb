/*
 * Caps the stack at getMaxDepth() entries. A push made when the size is already at or above the
 * cap is not delegated and is only counted in overLimitDepth. Later pops are absorbed by that
 * counter until it falls back to zero, so the decorators below never see the calls belonging to a
 * dropped push.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * This Overdepth decorator guarantees that the stack will be properly adjusted, if
 * its depth is greater than the given level.
 */
public class ThreadStackOverdepthDecorator extends AbstractThreadStackDecorator {
    private static final Trace trace = Trace.getInstance(ThreadStackOverdepthDecorator.class);

    /**
     * Pushes dropped at the cap that still await their pop(); processPop reads it, only pop()
     * decrements it.
     */
    long overLimitDepth = 0;

    public ThreadStackOverdepthDecorator(IThreadStack decoratedThreadStack) {
        super(decoratedThreadStack);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator#pop()
     */
    @Override
    public void pop() {
        if (overLimitDepth > 0) {
            overLimitDepth--;
        } else {
            super.pop();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator#processPop(com.sydalia.javaperf.log.LoggerPassedData)
     */
    @Override
    public long processPop(LoggerPassedData lpd) {
        if (overLimitDepth > 0) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, "processPop: overlimit depth case. ObjName: " + lpd.getClassName());
            // Returns the nominal depth without delegating: with max depth 3, stack size 3 and two
            // dropped pushes, this gives 5.
            return size() + overLimitDepth;
        } else if (size() == 0) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
                trace.log(TraceLevel.DEBUG, "processPop: stack size == 0. ObjName: " + lpd.getMethodName());
            // An empty stack has nothing to match, so the event is dropped with status 0 instead
            // of being delegated.
            return 0;
        }
        return super.processPop(lpd);
    }

    /*
     * (non-Javadoc)
     * @see com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator#processPush(com.sydalia.javaperf.log.LoggerPassedData, com.sydalia.javaperf.lib.aggregator.GlobalData)
     */
    @Override
    public void processPush(LoggerPassedData lpd, GlobalData globalData) {
        int tmpStackSize = size();
        if (tmpStackSize >= getMaxDepth()) {
            overLimitDepth++;
            // Logged at WARNING on every dropped push with no level check; the figure includes the
            // push just dropped, so size 3 on the first overflow reports 4.
            trace.log(TraceLevel.WARNING, "The ThreadStack has reached its MaxDepth " + (tmpStackSize + overLimitDepth));
            return;
        }
        // getting to the decorated stack
        super.processPush(lpd, globalData);
    }
}
