package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Samples the call stacks of registered threads every interval and merges each sample into that
 * thread's own PerformanceTreeNode.
 */
public class SamplingMethodSampler_15 extends Sampler_15 implements SamplingMethodSampler {

    //sampling interval
    private static long SAMPLING_INTERVAL = 10;

    //key: Thread that got sampled
    //value: Data for each sampled thread
    private Map<Thread, SampledThreadData> sampledMethodThreads = new HashMap<Thread, SampledThreadData>();

    protected long getSamplingInterval() {
        return SAMPLING_INTERVAL;
    }

    /**
     * The map is copied under the lock so the stack walks run without holding it. A thread that is
     * stopped between the copy and the merge is skipped in mergeData, because dest.get returns
     * null for it.
     */
    protected void sample() {
        Map<Thread, SampledThreadData> sampledThreadsCopy=null;

        synchronized(this.sampledMethodThreads) {
            sampledThreadsCopy = new HashMap<Thread, SampledThreadData>(this.sampledMethodThreads);
        }

        Map<Thread, PerformanceTreeNode> sampledData = sampleMethodsData(sampledThreadsCopy);

        synchronized(this.sampledMethodThreads) {
            mergeData(sampledData, this.sampledMethodThreads);
        }
    }

    private Map<Thread, PerformanceTreeNode> sampleMethodsData(Map<Thread, SampledThreadData> threadsList) {
        Map<Thread, PerformanceTreeNode>newMap = new HashMap<Thread, PerformanceTreeNode>();

        for (Map.Entry<Thread, SampledThreadData> entry : threadsList.entrySet()) {
            Thread curThread = entry.getKey();
            SampledThreadData threadData = entry.getValue();

            // stopSamplingMethod removes the thread from the shared map, not from this copy, so
            // iterating the copy stays valid. The tree it gathered is dropped.
            if (curThread.getState() == Thread.State.TERMINATED) {
                //the thread is dead; stop sampling it instead of accessing its stack
                stopSamplingMethod(curThread);
            }
            else {
                //if we are not sampling this thread, do it and wait for next interval to retrieve call stack
                if (threadData.isSampling() == false) {
                    // The HashMap copy shares the SampledThreadData objects, so this flag also
                    // sets the stored entry. The first stack is read one interval after
                    // registration.
                    threadData.startSampling();
                    continue;
                }

                PerformanceTreeNode newTree = new PerformanceTreeNode();
                StackTraceElement[] curStack = curThread.getStackTrace();
                // The stack depth at registration is passed with the current depth so
                // buildSampledTree can relate the two stacks.
                int customerStackLength =   getNonPreciseStackFramesNo(curStack);

                buildSampledTree(newTree, curStack, threadData.getCallingStackLength(), customerStackLength);

                newMap.put(curThread, newTree);
            }
        }
        return newMap;
    }

    private void mergeData(Map<Thread, PerformanceTreeNode> source, Map<Thread, SampledThreadData> dest) {
        for (Map.Entry<Thread, PerformanceTreeNode> entry : source.entrySet()) {
            Thread curThread = entry.getKey();
            PerformanceTreeNode newTree = entry.getValue();

            SampledThreadData destTreeData = dest.get(curThread);

            //Do not break operations just in case something goes wrong, like access destTreeData = null
            if (newTree != null && destTreeData != null) {
                // Runs under the lock, so this never overlaps with startSamplingMethod or
                // stopSamplingMethod.
                destTreeData.getPerformanceTree().mergeChildren(null, newTree);
            }
        }
    }

    /*
     * Called to start sampling a method call
     */
    public void startSamplingMethod(Thread thread) {
        synchronized(this.sampledMethodThreads) {
            //the stack of the current thread is the one that caused the sample request
            SampledThreadData data = new SampledThreadData(new PerformanceTreeNode(), Thread.currentThread().getStackTrace());
            this.sampledMethodThreads.put(thread, data);
        }
    }

    /*
     * Called to set the end of a method call and retrieve the collected call traces
     */
    public PerformanceTreeNode stopSamplingMethod(Thread thread) {
        synchronized(this.sampledMethodThreads) {
            // Returns null for a thread that was never registered, was already stopped, or was
            // removed after it terminated.
            SampledThreadData data = this.sampledMethodThreads.remove(thread);

            if (data != null)
                return data.getPerformanceTree();
            else
                return null;
        }
    }

    //use when stopping the aggregator to make sure imposed overhead is removed
    protected void cleanUp() {
        synchronized(this.sampledMethodThreads) {
            this.sampledMethodThreads.clear();
        }
    }

    /**
     * Per-thread state. isSampling is written by the sampling pass and read only under the same
     * sampling flow.
     */
    private static class SampledThreadData {
        private PerformanceTreeNode performanceTree;
        private int callingStackLength;
        private boolean isSampling = false;

        public SampledThreadData(PerformanceTreeNode performanceTree, StackTraceElement[] callingStack) {
            setPerformanceTree(performanceTree);
            setCallingStackLength(Sampler_15.getNonPreciseStackFramesNo(callingStack));
        }

        protected PerformanceTreeNode getPerformanceTree() {
            return performanceTree;
        }

        protected void setPerformanceTree(PerformanceTreeNode performanceTree) {
            this.performanceTree = performanceTree;
        }

        protected int getCallingStackLength() {
            return callingStackLength;
        }

        protected void setCallingStackLength(int callingStackLength) {
            this.callingStackLength = callingStackLength;
        }

        protected boolean isSampling() {
            return this.isSampling;
        }

        protected void startSampling() {
            this.isSampling = true;
        }
    }
}
