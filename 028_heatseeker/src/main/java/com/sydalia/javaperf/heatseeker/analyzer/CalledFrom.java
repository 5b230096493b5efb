/*
 * Describes one calling relationship, in one of two forms. The model form holds the invoking
 * method with its direct and optional indirect invocation; the string form holds a class, a
 * method, a signature and optional call text. isStringRepresentation selects which form key() and
 * equals use. The public count, percentage and budget flags are plain fields that other code fills
 * in.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

public class CalledFrom {


	public MethodModel invokerMethod = null;
	public MethodInvocationModel invocation = null;
	public MethodInvocationModel indirectinvocation = null;
	public long invocationCount = 0;
	public String invocationName = null;
	public String message = null;
	/**
	 * Defaults: the link is wanted, and no budget flags are set until analysis marks them.
	 */
	public boolean doLinkage = true;
	public boolean blowsBudget = false;
	public boolean callsBudgetBlower = false;
	public boolean calledFromBudgetBlower = false;

	public double pct = 0.0;

	String classname = null;
	String methodname = null;
	String signature = null;
	String call = null;
	/**
	 * Set only by the two string constructors; the model constructors leave it false.
	 */
	boolean isStringRepresentation = false;

	CalledFrom(String classname, String methodname, String signature, String call) {
		this.classname = classname;
		this.methodname = methodname;
		this.signature = signature;
		this.call = call;
		this.isStringRepresentation = true;
	}

	CalledFrom(String classname, String methodname, String signature) {
		this.classname = classname;
		this.methodname = methodname;
		this.signature = signature;
		this.isStringRepresentation = true;
	}

	CalledFrom(MethodModel invokermethod, MethodInvocationModel invocation) {
		this.invokerMethod = invokermethod;
		this.invocation = invocation;
	}

	CalledFrom(MethodModel invokermethod, MethodInvocationModel invocation, MethodInvocationModel indirectinvocation) {
		this.invokerMethod = invokermethod;
		this.invocation = invocation;
		this.indirectinvocation = indirectinvocation;
	}


	/**
	 * The text is stored in invocationName; the message field stays null.
	 */
	CalledFrom(MethodModel invokermethod, String message) {
		this.invokerMethod = invokermethod;
		this.invocationName = message;
	}

	/**
	 * The string form concatenates its parts, e.g. "a.B", "run" and "()V" give "a.B.run()V". The
	 * model form requires invokerMethod and returns its key cast to String.
	 */
	public String key() {
		if (isStringRepresentation) {
			return classname + "." + methodname + signature;
		} else {
			return (String) this.invokerMethod.key();
		}
	}

	/**
	 * Compares model references by identity, the string form by key(), and call only when this
	 * one has it set; a non-CalledFrom argument throws ClassCastException and null throws
	 * NullPointerException.
	 * hashCode is not overridden, so hashed collections will not treat equal instances as the
	 * same.
	 */
	public boolean equals(Object o) {
		CalledFrom calledfrom = (CalledFrom) o;

		// invocationCount, invocationName, pct and the budget flags take no part in the
		// comparison.
		if ((this.invokerMethod == calledfrom.invokerMethod) && (this.invocation == calledfrom.invocation) &&
		(this.indirectinvocation == calledfrom.indirectinvocation) &&
		(this.isStringRepresentation == calledfrom.isStringRepresentation) &&
		(!this.isStringRepresentation || this.key().equals(calledfrom.key()))) {
			if (this.call != null) {
				if (this.call.equals(calledfrom.call)) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public void setPct(double pc) {
		this.pct = pc;
	}

	public double getPct() {
		return this.pct;
	}

}
