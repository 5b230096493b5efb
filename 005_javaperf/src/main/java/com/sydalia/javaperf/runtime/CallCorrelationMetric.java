package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

/**
 * Instances of this class represent caller correlated
 * metrics for a called method.
 *
 */
public class CallCorrelationMetric {
	/**
	 * Creates a new CallCorrelationMetric.
	 */
	CallCorrelationMetric(
			ClassHandle classHandle,
			int method,
			CallType callType,
			CallCorrelationMetric previousCallCorrelationMetric) {
		this.classHandle = classHandle;
		this.method = method;
		this.callType = callType;
		this.previousCallCorrelationMetric = previousCallCorrelationMetric;
	}

	/**
	 * Write call correlation metric to stream.
	 *
	 * @param callee callee within the call correlation.
	 * @param objectOutputStream stream on which to write.
	 * @throws IOException if an I/O error occurs.
	 */
	public void write(
			int callee,
			ObjectOutputStream objectOutputStream)
	throws IOException {
		objectOutputStream.writeUTF(getClassName());
		objectOutputStream.writeUTF(getMethodName());
		objectOutputStream.writeUTF(getSignature());
		objectOutputStream.writeObject(getCallType());
		objectOutputStream.writeInt(callee);
		sample(
				CalleeAccumulatorType.INVOCATION_COUNT,
				objectOutputStream);
		sample(
				CalleeAccumulatorType.EXECUTION_TIME,
				objectOutputStream);
	}

	/**
	 * Returns the hashCode of this instance.
	 *
	 * @return the hashCode of this instance.
	 */
	public int hashCode() {
		// Combines the same fields that matches() compares, so equal matches give equal hash
		// codes.
		return (classHandle.hashCode()
				^ callType.hashCode())
				+ method;
	}

	/**
	 * Returns true if this instance matches a given class, method and call type.
	 *
	 * @param classHandle the class.
	 * @param method the method.
	 * @param callType the call type.
	 * @return true if this instance matches a given class, method and call type.
	 */
	public boolean matches(
			ClassHandle classHandle,
			int method,
			CallType callType) {
		// Class handles and call types are compared by reference, assuming one handle per class
		// and one shared instance per call type.
		if (this.classHandle != classHandle) {
			return false;
		}
		if (this.method != method) {
			return false;
		}
		if (this.callType != callType) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the preceding call correlation metric.
	 *
	 * @return the preceding call correlation metric.
	 */
	public CallCorrelationMetric getPreviousCallCorrelationMetric() {
		return previousCallCorrelationMetric;
	}

	/**
	 * Returns the name of the callee class.
	 *
	 * @return the name of the callee class.
	 */
	public String getClassName() {
		return classHandle.getClassName();
	}

	/**
	 * Returns the name of the callee method.
	 *
	 * @return the name of the callee method.
	 */
	public String getMethodName() {
		return classHandle.getMethodName(method);
	}

	/**
	 * Returns the signature of the callee method.
	 *
	 * @return the signature of the callee method.
	 */
	public String getSignature() {
		return classHandle.getSignature(method);
	}

	/**
	 * Returns the call type.
	 *
	 * @return the call type.
	 */
	public CallType getCallType() {
		return callType;
	}

	/**
	 * Compute the change in a given callee accumulator since the last roll.
	 *
	 * @param calleeAccumulatorType the callee accumulator type for which to compute the change.
	 * @return the change
	 */
	public long getChangeInAccumulator(
			CalleeAccumulatorType calleeAccumulatorType) {
		// Accumulators are 32-bit ints that may wrap; adding 2^32 to a negative difference
		// recovers the true unsigned change, e.g. current -2147483648 minus sampled 2147483647
		// gives -4294967295, corrected to 1.
		long changeInAccumulator =
			accumulators[calleeAccumulatorType.index]
			                      - sampledAccumulators[calleeAccumulatorType.index];
		if (changeInAccumulator < 0) {
			changeInAccumulator += 0x100000000l;
		}
		return changeInAccumulator;
	}

	/**
	 * Compute the current value of a given accumulator.
	 *
	 * @param calleeAccumulatorType the callee accumulator type for which to compute the value.
	 * @return the current value
	 */
	public long getAccumulator(
			CalleeAccumulatorType calleeAccumulatorType) {
		long changeInAccumulator =
			accumulators[calleeAccumulatorType.index]
			                      - sampledAccumulators[calleeAccumulatorType.index];
		if (changeInAccumulator < 0) {
			changeInAccumulator += 0x100000000l;
		}
		// The total is everything rolled into accumulated plus the change since the last roll.
		return changeInAccumulator
				+ accumulated[calleeAccumulatorType.index];
	}

	/**
	 * Increment the invocation count before invoking the callee of this metric.
	 */
	public void preInvoke() {
		// Plain unsynchronized increment; concurrent callers on the same metric can lose counts.
		accumulators[CalleeAccumulatorType.INVOCATION_COUNT.index]++;
	}

	/**
	 * Increment the invocation count and return the current time.
	 *
	 * @return the current time.
	 */
	public int preInvokeWithTime() {
		accumulators[CalleeAccumulatorType.INVOCATION_COUNT.index]++;
		return Clock.time;
	}

	/**
	 * Increment the accumulators after returning from the callee of this metric.
	 *
	 * @param start the start time of the invocation.
	 */
	public void postInvoke(
			int start) {
		// Clock.time is an int; the elapsed time is computed in int arithmetic and may wrap, which
		// the unsigned correction on sampling absorbs as long as less than 2^32 accumulates
		// between rolls.
		accumulators[CalleeAccumulatorType.EXECUTION_TIME.index] +=
			Clock.time
			- start;
	}

	/**
	 * Sample the accumulators.
	 *
	 * @param changeInAccumulators array where to put the change in
	 *   each accumulator since the last call to rollAccumulators();
	 * @param accumulators array where to put the current value of each accumulator.
	 * @param offset offset at which to start storing the change and current
	 *   values in the changeInAccumulators array and the accumulators array.
	 */
	void sample(
			long[] changeInAccumulators,
			long[] accumulators,
			int offset) {
		sample(
				changeInAccumulators,
				accumulators,
				offset,
				CalleeAccumulatorType.INVOCATION_COUNT);
		sample(
				changeInAccumulators,
				accumulators,
				offset,
				CalleeAccumulatorType.EXECUTION_TIME);
	}

	/**
	 * Sample a given accumulator.
	 *
	 * @param changeInAccumulators array where to put the change in
	 *   each accumulator since the last call to rollAccumulators();
	 * @param accumulators array where to put the current value of each accumulator.
	 * @param offset offset at which to start storing the change and current
	 *   values in the changeInAccumulators array and the accumulators array.
	 * @param callerAccumulatorType the callee accumulator type to sample.
	 */
	private void sample(
			long[] changeInAccumulators,
			long[] accumulators,
			int offset,
			CalleeAccumulatorType callerAccumulatorType) {
		// Sampling reads without moving the baseline, so repeated samples before
		// rollAccumulators() report the same growing change.
		int currentAccumulator = this.accumulators[callerAccumulatorType.index];
		long changeInAccumulator = currentAccumulator
				- sampledAccumulators[callerAccumulatorType.index];
		if (changeInAccumulator < 0) {
			changeInAccumulator += 0x100000000l;
		}
		// Slots are addressed by accumulator index plus offset, so the caller's arrays must hold
		// at least offset + 2 entries.
		changeInAccumulators[callerAccumulatorType.index + offset] = changeInAccumulator;
		accumulators[callerAccumulatorType.index + offset] =
			this.accumulated[callerAccumulatorType.index]
			                      + changeInAccumulator;
	}

	/**
	 * Sample a given accumulator and write the data to an objectOutputStream.
	 *
	 * @param callerAccumulatorType the callee accumulator type to sample.
	 * @param objectOutputStream stream on which to write.
	 * @throws IOException if an I/O error occurs.
	 */
	private void sample(
			CalleeAccumulatorType callerAccumulatorType,
			ObjectOutputStream objectOutputStream)
	throws IOException {
		int currentAccumulator = this.accumulators[callerAccumulatorType.index];
		long changeInAccumulator = currentAccumulator
				- sampledAccumulators[callerAccumulatorType.index];
		if (changeInAccumulator < 0) {
			changeInAccumulator += 0x100000000l;
		}
		// Written order is change then total, after name, method, signature, call type and callee;
		// readers must consume the fields in the same order.
		objectOutputStream.writeLong(changeInAccumulator);
		objectOutputStream.writeLong(
				this.accumulated[callerAccumulatorType.index]
				                      + changeInAccumulator);
	}

	/**
	 * Roll the accumulators into the accumulated totals.
	 */
	void rollAccumulators() {
		int accumulatorCount = this.accumulators.length;
		for (int i = 0; i < accumulatorCount; i++) {
			int currentAccumulator = this.accumulators[i];
			long changeInAccumulator = currentAccumulator - sampledAccumulators[i];
			if (changeInAccumulator < 0) {
				changeInAccumulator += 0x100000000l;
			}
			// Moving the baseline to the current value after folding the change into accumulated
			// makes the next change start from zero.
			sampledAccumulators[i] = currentAccumulator;
			this.accumulated[i] += changeInAccumulator;
		}
	}

	/**
	 * Returns a descriptive String representation of this call correlation metric.
	 *
	 * @return a descriptive String representation of this call correlation metric.
	 */
	public String toString() {
		StringBufferWriter stringBufferWriter = new StringBufferWriter();
		dumpOn(stringBufferWriter, "");
		return stringBufferWriter.toString();
	}

	/**
	 * Returns a descriptive String representation of this call correlation metric.
	 *
	 * @param indentation the String of blanks to indent the label.
	 * @return a descriptive String representation of this call correlation metric.
	 */
	public String toString(
			StringBuffer separatorStringBuffer,
			String indentation) {
		StringBufferWriter stringBufferWriter =
			new StringBufferWriter(separatorStringBuffer);
		dumpOn(stringBufferWriter, indentation);
		return stringBufferWriter.toString();
	}

	/**
	 * Dump a descriptive String representation of this call correlation metric onto a given stream.
	 *
	 * @param printWriter the stream on which to dump the representation.
	 */
	public void dumpOn(PrintWriter printWriter) {
		dumpOn(printWriter, "");
	}

	/**
	 * Dump a descriptive String representation of this call correlation metric onto a given stream.
	 *
	 * @param printWriter the stream on which to dump the representation.
	 * @param indentation the String of blanks to indent the label.
	 */
	public void dumpOn(PrintWriter printWriter, String indentation) {
		String nextIndentation = "  " + indentation;
		printWriter.print(classHandle.getClassName());
		printWriter.print(".");
		printWriter.print(classHandle.getMethodName(method));
		printWriter.print(classHandle.getSignature(method));
		printWriter.println(" {");
		printWriter.print(nextIndentation);
		printWriter.print("invocationCount = ");
		printWriter.print(getAccumulator(CalleeAccumulatorType.INVOCATION_COUNT));
		printWriter.print(" (");
		printWriter.print(getChangeInAccumulator(CalleeAccumulatorType.INVOCATION_COUNT));
		printWriter.println(");");
		printWriter.print(nextIndentation);
		printWriter.print("executionTime = ");
		printWriter.print(getAccumulator(CalleeAccumulatorType.EXECUTION_TIME));
		printWriter.print(" (");
		printWriter.print(getChangeInAccumulator(CalleeAccumulatorType.EXECUTION_TIME));
		printWriter.println(");");
		printWriter.print(indentation);
		printWriter.print("}");
	}

	/**
	 * Callee accumulators.
	 */
	int[] accumulators = new int[2];

	/**
	 * Sample callee accumulators.
	 */
	private int[] sampledAccumulators =
		new int[2];

	/**
	 * Accumulated callee accumulators.
	 */
	private long[] accumulated =
		new long[2];



	/**
	 * Call type.
	 */
	CallType callType = CallType.REFLECTION;



	/**
	 * Callee class.
	 */
	ClassHandle classHandle;

	/**
	 * Callee method.
	 */
	int method;



	/**
	 * Preceding call correlation metric.
	 */
	private CallCorrelationMetric previousCallCorrelationMetric;
}
