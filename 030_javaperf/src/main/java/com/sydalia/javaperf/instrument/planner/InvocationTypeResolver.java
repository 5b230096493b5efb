package com.sydalia.javaperf.instrument.planner;

import java.io.PrintWriter;

/**
 * An invoke resolver is a helper utility which reads and interprets
 * the current interaction between an owner type and other types
 */
public interface InvocationTypeResolver
{
	/**
	 * Resolves the invocation type of a method plan.
	 * 
	 * @param methodPlan The method configuration section
	 * 
	 * @return The resolve type of the method configuration section, or null
	 */
	public String resolveInvocationType(MethodPlan methodPlan);

	/**
	 * Resolves the invocation type of an invoke plan.
	 * 
	 * @param invokePlan The invocation configuration section
	 * 
	 * @return The resolve type of the invocation configuration section, or null
	 */
	public String resolveInvocationType(InvokePlan invokePlan);

	/**
	 * Dumps the contents of the invocation type resolver on the print writer
	 * for debugging
	 * 
	 * @param printWriter The print writer
	 */
	public void dumpOn(PrintWriter printWriter);

	/**
	 * Dumps the contents of the invocation type resolver on the print writer
	 * for debugging
	 * 
	 * @param printWriter The print writer
	 * @param indent The indention string
	 */
	public void dumpOn(PrintWriter printWriter, String indent);
}
