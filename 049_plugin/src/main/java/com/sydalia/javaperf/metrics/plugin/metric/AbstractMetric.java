/*
 * Gives metrics a lifecycle built on one held MetricContext. setMetricContext must run first, and
 * only once. initialize then passes that context to a subclass hook, and destroy calls the
 * subclass teardown hook before clearing the context. While no context is held, getMetricContext
 * and getMetricDescriptor throw LifeCycleException, so calls before setMetricContext or after
 * destroy fail. Failures in initialize and destroy are traced at error level and rethrown
 * unchanged.
 */
package com.sydalia.javaperf.metrics.plugin.metric;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.LifeCycleException;
import com.sydalia.javaperf.metrics.plugin.management.MetricDescriptor;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * AbstractMetric
 */
public abstract class AbstractMetric implements Metric {
	
    //
    // Protected
    //
    
	/** {@link Trace} */
	protected final Trace trace = Trace.getInstance(this.getClass());
	
    //
    // Private
    //
    
    /** {@link MetricContext} */
    private MetricContext metricContext;
    
	/**
	 * Constructor
	 */
	protected AbstractMetric() {
		super();
	}
    
    //
    // Protected
    //
    
    /**
     * getMetricContext()
     * @return {@link MetricContext}
     * @throws CollectorException
     */
    protected MetricContext getMetricContext()
    		throws CollectorException {
    	// A null context means setMetricContext has not run yet or destroy has already cleared it.
    	if (this.metricContext==null)
    		throw new LifeCycleException("error.not.initialized");
    	
    	return this.metricContext;
    }
	
    //
    // Public
    //
    
	/** @see Metric#getMetricDescriptor() */
	public MetricDescriptor getMetricDescriptor()
			throws CollectorException {
		// Delegates to the held context, so this throws LifeCycleException before setMetricContext
		// or after destroy.
		return this.getMetricContext().getMetricDescriptor();
	}

	/** @see Metric#initialize() */
	public void initialize()
			throws CollectorException {
		
		try {
			
			trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{
				"initialize()"});

			// initialize with metric context
			this.initialize(this.getMetricContext());
			
		} catch(CollectorException unexpected) {
			
			trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
			// Rethrowing the same exception keeps its type, so a LifeCycleException from a missing
			// context reaches the caller as is.
			throw unexpected;
			
		} finally {
			// The leave trace runs on both the success and the failure path.
			trace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object[]{
				"initialize()"});
		}
	}

    /**
     * initialize(MetricContext)
     * Subclasses override.
     * @param metricContext
     * @throws CollectorException
     */
    protected void initialize(MetricContext metricContext)
    		throws CollectorException {
    	// subclasses implement
    }
    
	/** @see Metric#setMetricContext(MetricContext) */
	public void setMetricContext(MetricContext metricContext)
			throws CollectorException {
		
		// There is no catch here, so a repeated call's LifeCycleException propagates without an
		// error trace; only the leave trace runs.
		try {
			trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{
				"setMetricContext(com.sydalia.javaperf.metrics.plugin.metric.MetricContext)",
				"metricContext",
				metricContext});
			
			// already initialized
			if (this.metricContext!=null)
				throw new LifeCycleException("error.initialized");
			
			// hold on to the metric context
			this.metricContext = metricContext;
			
		} finally {
			
			trace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object[]{
				"setMetricContext(com.sydalia.javaperf.metrics.plugin.metric.MetricContext)"});
		}
	}	
	
	/** @see Metric#destroy() */
	public void destroy()
			throws CollectorException {
		
		try {
			
			trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[]{
				"destroy()"});

			// already destroyed
			if (this.metricContext==null)
				throw new LifeCycleException("error.not.initialized");

			// The inner finally clears the context even when the subclass hook throws, so a failed
			// destroy still leaves the metric uninitialized and a second destroy throws
			// LifeCycleException.
			try {
				// destroy
				this.destroy(this.metricContext);
			} finally {
				// cleanup
				this.metricContext = null;				
			}

		} catch(CollectorException unexpected) {
			
			trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
			throw unexpected;
			
		} finally {
			trace.log(TraceLevel.DIAGNOSTIC, this, "leave", new Object[]{
				"destroy()"});
		}
	}	
	
    /**
     * destroy(MetricContext)
     * Subclasses override.
     * @param metricContext
     * @throws CollectorException
     */
    protected void destroy(MetricContext metricContext)
    		throws CollectorException {
    	// subclasses implement
    }    
}
