/*
 * Keeps one decorated thread stack per thread in a ThreadLocal, wrapping a ThreadStack bound to
 * the current thread in the same chain of seven decorators, both in initialValue and whenever
 * get() finds null. get() replaces a stack reporting itself dirty by clearing it, unsetting it and
 * rebuilding. clear() empties the stack, detaches it from the thread and leaves null, so the next
 * get() builds a fresh chain.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.aggregator.sampler.MethodCountingSamplerDecorator;

public class ThreadStackLocalJava extends ThreadStackLocal {
    protected ThreadLocal impl;
    private ThreadStackListener listener;
    private int maxDepth;

    public ThreadStackLocalJava(ThreadStackListener listener, int maxDepth) {

        // initialValue runs lazily on a thread's first get(), so it reads listener and maxDepth
        // after the constructor below has assigned them, even though they are set after this
        // object is created.
        impl = new ThreadLocal() {
            protected Object initialValue() {
                return new ThreadStackOverdepthDecorator(
                        new ThreadStackNameResolverDecorator(
                                new ThreadStackAdditionalInvocationsDecorator(
                                        new ThreadStackHTTPDecorator(
                                                new MethodCountingSamplerDecorator(
                                                        new ThreadStackExitPointsDecorator(
                                                                new ThreadStackSmartlinkDecorator(
                                                                        new ThreadStack(Thread.currentThread(), ThreadStackLocalJava.this.listener, ThreadStackLocalJava.this.maxDepth))))))));
            }
        };
        this.listener = listener;
        this.maxDepth = maxDepth;
    }

    public IThreadStack get() {
        IThreadStack stack = (IThreadStack) impl.get();

        if (stack == null) {
            stack = new ThreadStackOverdepthDecorator(
                    new ThreadStackNameResolverDecorator(
                            new ThreadStackAdditionalInvocationsDecorator(
                                    new ThreadStackHTTPDecorator(
                                            new MethodCountingSamplerDecorator(
                                                    new ThreadStackExitPointsDecorator(
                                                            new ThreadStackSmartlinkDecorator(
                                                                    new ThreadStack(Thread.currentThread(), listener, maxDepth))))))));
            impl.set(stack);
        } else if (stack.isDirty()) {
            stack.clear();
            impl.set(null);
            stack = get();
        }
        return stack;
    }

    public void set(IThreadStack threadStack) {
        impl.set(threadStack);
    }

    public void clear() {
        // Goes through get(), so an absent or dirty stack is rebuilt first and the fresh one is
        // then cleared and detached.
        IThreadStack thStack = get();
        if (thStack != null) {
            thStack.clear();
            thStack.clearThreadStack();
            impl.set(null);
        }
    }
}
