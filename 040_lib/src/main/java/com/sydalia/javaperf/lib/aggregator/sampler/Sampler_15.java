/*
 * Base for samplers that run a daemon thread which calls the subclass's sample() and then sleeps
 * one sampling interval, for as long as the sampler is enabled and the thread not stopped.
 * setEnabled starts or retires that thread, and on exit the thread calls cleanUp() if it is still
 * the current one or none is. Subclasses also get helpers to find the agent boundary in a stack
 * trace, to turn a stack slice into a chain of tree nodes, and to filter frames by class-name
 * prefixes loaded once, when the class is initialised, from a configuration file.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.InvocationIdentifier;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifierFactory;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles dumping stack traces of running threads
 * 
 */

public abstract class Sampler_15 implements Sampler {

	private static final String IGNORE_SAMPLING_CLASSES_FILE = "IgnoreSamplingClasses.txt";
	
	private static Trace trace = Trace.getInstance(Sampler_15.class);
	/**
	 * Prefixes of class names never sampled; set once by the static initializer, from the file or
	 * from the defaults.
	 */
	private static String[] EXCLUSIONS = null;
	private static final String[] DEFAULT_EXCLUSIONS = new String[] { "java", "sun", "oracle" };
	static {
		loadExclusionsList();
	}
	
	/**
	 * Volatile because callers set it from their own threads while the sampling thread polls it in
	 * its loop condition.
	 */
	private volatile boolean isEnabled = false;
	/**
	 * Milliseconds, since it is passed to Thread.sleep, and also stamped as duration and work time
	 * on sampled nodes.
	 */
	private long samplingInterval = 100;
	/**
	 * Volatile so an exiting sampling thread compares itself against the latest replacement.
	 */
	private volatile SamplingThread samplingThread = null;

	protected abstract void sample();
	protected long getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(long value) {
		samplingInterval = value;
	}

	protected abstract void cleanUp();

	public void setEnabled(boolean value) {
		isEnabled = value;
		
		if (!isEnabled) {
			// The old thread is told to stop; it leaves after its current pass and sleep.
			if (samplingThread != null) {
				samplingThread.stopped = true;
			}
			samplingThread = null;
		} else {
			// Enabling while a live thread exists keeps that thread; one that has already died is
			// replaced.
			if ((samplingThread == null) || (!samplingThread.isAlive())) {
				samplingThread = new SamplingThread();
				samplingThread.start();
				
			}
		}
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Builds a chain from the outermost kept frame inward, with the index running from length -
	 * callingStackLength - 1 down to length - customerStackLength. E.g. length 10,
	 * callingStackLength 0, customerStackLength 4 adds frames 9, 8, 7 and 6, each as the child of
	 * the one before, and the last gets one interval of work time. If the range is empty, the work
	 * time lands on newTree itself.
	 */
	protected void buildSampledTree(PerformanceTreeNode newTree, StackTraceElement[] curStack, int callingStackLength, int customerStackLength) {
		PerformanceTreeNode curParent = newTree;
		for (int i = curStack.length - callingStackLength - 1; i >= curStack.length - customerStackLength; i--) {
			PerformanceTreeNode child = createSampledTreeNode(
					InvocationIdentifierFactory.instance().getClassMethod(
							curStack[i].getClassName(),
							curStack[i].getMethodName(),
							null));
			curParent.addChild(child);
			curParent = child;
		}

		curParent.setWorkTime(getSamplingInterval());
	}

	/**
	 * Each node stands for one sample: invocation count 1, duration one interval, type "Sampled".
	 */
	protected PerformanceTreeNode createSampledTreeNode(InvocationIdentifier invocationIdentifier) {
		PerformanceTreeNode node = new PerformanceTreeNode();
		node.initialize(
				null, 
				invocationIdentifier, 
				0, 
				null);
		node.setType("Sampled");
		node.setDuration(getSamplingInterval());
		node.setInvocationCount(1);

		return node;
	}

	private class SamplingThread extends Thread {

		private volatile boolean stopped = false;

		public SamplingThread() {
			super.setName("Sampling Thread");
			setDaemon(true);
		}

		public void run() {
			trace.log(TraceLevel.DEBUG, "Sampling thread starting");
			
			// Anything thrown by sample or sleep is logged and the loop goes on, so one failing
			// pass does not end sampling, and an interrupt during sleep just starts the next pass.
			while (isEnabled() && !stopped) {
				try {
					sample();

					Thread.sleep(getSamplingInterval());
				} catch (Throwable ex) {
					trace.log(TraceLevel.ERROR, "Got error while sampling", ex);
				}
			}

			try {
				// A thread that a newer one replaced leaves the shared data to that one.
				if (samplingThread == null || samplingThread == this) {
					cleanUp();
				}
			} catch (Throwable ex) {
				trace.log(TraceLevel.ERROR, "Got error while cleaning up after sampling thread exit.", ex);
			}
			
			trace.log(TraceLevel.DEBUG, "Sampling thread exiting");
		}
	}
	
	/**
	 * Returns the number of frames that lie below the outermost agent frame,
	 * or the whole stack length if there is no agent frame.
	 */
	protected static int getNonPreciseStackFramesNo(StackTraceElement[] stackTrace) {
		// Scans from the bottom of the stack, the thread's entry, toward the top, so the first
		// match is the outermost agent frame: a method whose name starts with "$" or a class under
		// com.sydalia.javaperf. E.g. length 10 with a match at index 3 returns 6, covering indices
		// 4 to 9.
		for (int curElm = stackTrace.length - 1; curElm >= 0; curElm--) {
			if (stackTrace[curElm].getMethodName().startsWith("$") ||
				stackTrace[curElm].getClassName().startsWith("com.sydalia.javaperf")) {
				return stackTrace.length - curElm - 1;
			}
		}
		
		return stackTrace.length;
	}

	/**
	 * Reads one prefix per line, skipping blank lines and dropping a single trailing "*", so
	 * "org.example.*" becomes "org.example."; any exception, including a missing file, switches to
	 * the defaults.
	 */
	private static void loadExclusionsList() {
		if (EXCLUSIONS != null) {
			return;
		}
		
		String fileName = ConfigManager.getGlobalConfigDirectoryName() + "/" + IGNORE_SAMPLING_CLASSES_FILE;
		
		try {
			FileInputStream fstream = new FileInputStream(fileName);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			String strLine;
			List exclusionsList = new LinkedList();
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim();
				if (strLine.length() == 0) {
					continue;
				}
				
				if (strLine.endsWith("*")) {
					strLine = strLine.substring(0, strLine.length()-1);
				}
				exclusionsList.add(strLine);
			}
			
			EXCLUSIONS = (String[])exclusionsList.toArray(new String[exclusionsList.size()]);
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "Error while reading sampling exclusions list, falling back to defaults", e);
			EXCLUSIONS = DEFAULT_EXCLUSIONS;
		}
	}

	/**
	 * A plain prefix test on the class name, so with the defaults "java" also excludes "javax"
	 * classes and any other name that starts with those letters.
	 */
	protected boolean isSampledMethod(StackTraceElement element) {
		for (String curPackage : EXCLUSIONS) {
			if (element.getClassName().startsWith(curPackage)) {
				return false;
			}
		}
		
		return true;
	}
	
}
