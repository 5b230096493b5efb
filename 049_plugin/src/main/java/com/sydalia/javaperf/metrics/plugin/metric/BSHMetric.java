package com.sydalia.javaperf.metrics.plugin.metric;

import bsh.BshMethod;
import bsh.Interpreter;

import com.sydalia.javaperf.metrics.CollectorException;
import com.sydalia.javaperf.metrics.plugin.connector.Database;
import com.sydalia.javaperf.metrics.plugin.table.Table;
import com.sydalia.javaperf.trace.TraceContext;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Runs a BeanShell script taken from the descriptor property "script"; the script may define
 * initialize, evaluate and destroy functions, each called with this metric and its context.
 */
public class BSHMetric
		extends AbstractMetric
        implements TraceContext {
	
    //
    // Private
    //
	
	private Interpreter interpreter;
	/**
	 * Evaluate and destroy functions found after the script runs; null means the script does not
	 * define one and that call does nothing.
	 */
	private BshMethod evaluate;
	private BshMethod destroy;

    //
    // Protected
    //

	/**
	 * initialize(MetricContext)
	 * @param metricContext
	 * @throws CollectorException
	 */
	protected void initialize(MetricContext metricContext)
			throws CollectorException {
		
		try {
			trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object [] {
					"initialize(metricContext)"
			});
			
			// create the interpreter
			this.interpreter = new Interpreter();
			// Both loaders are set so classes the script names resolve through the metric's class
			// loader, not the collector's.
			this.interpreter.getClassManager().setClassLoader(metricContext.getClassLoader());
			this.interpreter.setClassLoader(metricContext.getClassLoader());
			
			// add trace as a global
			this.interpreter.set("trace", this.trace);
			
			// import trace constants
			this.interpreter.getNameSpace().importClass(TraceLevel.class.getName());
			
		} catch (Throwable unexpected) {
			// A null script is rejected only after the interpreter is built, so a missing script
			// still costs one Interpreter.
			throw new CollectorException("initialize", unexpected);
		}
		
		// extract the script
		String script = metricContext.getMetricDescriptor().getProperties().getString("script");
		if (script==null)				
			throw new CollectorException("initialize.script.not.found");
		
		// report
		trace.log(TraceLevel.DIAGNOSTIC, this, "script", new Object[] {
			"location",
			metricContext.getMetricDescriptor().getMetricHome(),
			"metric",
			this.getMetricDescriptor().getMetricName()});
		
		// get the current thread and context classloader
		Thread thread = Thread.currentThread();
		// The context class loader is swapped only around the script calls and restored in
		// finally, so the calling thread keeps its own loader.
		ClassLoader contextClassLoader = thread.getContextClassLoader();
			
		try {
			// parse and evaluate the script
			thread.setContextClassLoader(metricContext.getClassLoader());
			this.interpreter.eval(script);
			
		} catch (Throwable unexpected) {
			throw new CollectorException("initialize", unexpected);
			
		} finally {
			// restore the context classloader
			thread.setContextClassLoader(contextClassLoader);			
		}
		
		// find initialize method
		BshMethod bshMethod = this.findBshMethod("initialize");

		// find evaluate and destroy methods
		this.evaluate = this.findBshMethod("evaluate");
		// Lookup comes after eval because the script's functions exist in the namespace only once
		// the script has run.
		this.destroy = this.findBshMethod("destroy");
		
		// run initialize, failures are only traced
		if (bshMethod!=null)
			try {				
				// A failing script initialize is traced at DIAGNOSTIC only and does not stop the
				// metric from loading.
				trace.log(TraceLevel.DIAGNOSTIC, this, "metric.initialize", new Object[]{
					"metric",
					this.getMetricDescriptor().getMetricName()});

				thread.setContextClassLoader(metricContext.getClassLoader());
				bshMethod.invoke(new Object[]{this,metricContext}, this.interpreter);

			} catch (Throwable unexpected) {
				trace.log(TraceLevel.DIAGNOSTIC, this, "metric.init.failed", unexpected);	
							
			} finally {
				// restore the context classloader
				thread.setContextClassLoader(contextClassLoader);
			}
	}
	
	/**
	 * findBshMethod(String)
	 * @param name
	 * @return {@link BshMethod}
	 * @throws CollectorException
	 */
	private BshMethod findBshMethod(String name)
			throws CollectorException {
		
		// declare return type and try
		BshMethod bshMethod = null;
		try {
			
			// get array of methods and size
			BshMethod[] methods = this.interpreter.getNameSpace().getMethods();
			// A null method array counts as empty, so the search simply finds nothing.
			int methodCount = methods!=null ? methods.length : 0;
			
			// traverse list of methods
			for (int imethod=0; bshMethod==null && imethod<methodCount; imethod++) {

				// if method and name matches, we found it
				BshMethod method = methods[imethod];
				// The first function with a matching name wins; overloads with other signatures
				// are not told apart.
				if (method!=null && method.getName().equals(name))
					bshMethod = method;
			}

			// if not found, report verbose
			if (bshMethod==null)
				trace.log(TraceLevel.VERBOSE, this, "method.not.found", new Object[] {
					this.getMetricDescriptor().getMetricName(),
					name});
			
			// found
			return bshMethod;
			
		} catch (Throwable unexpected) {
			// Every lookup failure is reported under "initialize", because lookups run only during
			// initialization.
			throw new CollectorException("initialize", unexpected);
		} 
	}

	/**
	 * destroy(MetricContext)
	 * @param metricContext
	 * @throws CollectorException
	 */
	protected void destroy(MetricContext metricContext)
			throws CollectorException {
		
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {
			"destroy(metricContext)"
		});
		
		// run destroy
		if (this.destroy!=null) {
				
			// get the current thread and context classloader
			Thread thread = Thread.currentThread();
			ClassLoader contextClassLoader = thread.getContextClassLoader();
			
			try {
				trace.log(TraceLevel.DIAGNOSTIC, this, "metric.destroy", new Object[]{
					"metric",
					this.getMetricDescriptor().getMetricName()});
				
				// set context classloader
				thread.setContextClassLoader(metricContext.getClassLoader());
	
				// destroy
				this.interpreter.getNameSpace().invokeMethod("destroy", new Object[]{this,metricContext}, this.interpreter);
				
			} catch (Throwable unexpected) {
				// Unlike script initialize, failures here are wrapped and rethrown;
				// AbstractMetric.destroy still clears the context.
				throw new CollectorException("destroy", unexpected);
				
			} finally {
				// restore the context classloader
				thread.setContextClassLoader(contextClassLoader);
			}
		}
	}

	/**
	 * evaluate(Database, Table)
	 * @param database
	 * @param results
	 * @throws CollectorException
	 * @see Metric#evaluate(Database, Table)
	 */
	public void evaluate(Database database, Table results)
			throws CollectorException {
		
		trace.log(TraceLevel.DIAGNOSTIC, this, "enter", new Object[] {
			"evaluate()",
			"metric",
			this.getMetricDescriptor().getMetricName()
		});
		
		// run evaluate
		if (this.evaluate!=null) {
				
			// get the current thread and context classloader
			Thread thread = Thread.currentThread();
			ClassLoader contextClassLoader = thread.getContextClassLoader();
			
			try {
				trace.log(TraceLevel.DIAGNOSTIC, this, "metric.evaluate", new Object[]{
					"metric",
					this.getMetricDescriptor().getMetricName()});
				
				// set context classloader
				thread.setContextClassLoader(this.getMetricContext().getClassLoader());
	
				// evaluate
				this.interpreter.getNameSpace().invokeMethod("evaluate", new Object[]{this,this.getMetricContext(),database,results}, this.interpreter);
				
			} catch (Throwable unexpected) {
				// The script gets the metric, its context, the database and the results table, and
				// fills the results table itself.
				throw new CollectorException("evaluate", unexpected);
				
			} finally {
				// restore the context classloader
				thread.setContextClassLoader(contextClassLoader);
			}
		}
	}

	/**
	 * getTraceContextData()
	 * @return metric name
	 * @throws Exception
	 * @see TraceContext#getTraceContextData()
	 */
	public Object getTraceContextData() throws Exception {
		// Used as trace context; throws if the metric has no context.
		return this.getMetricContext().getMetricDescriptor().getMetricName();
	}
}
