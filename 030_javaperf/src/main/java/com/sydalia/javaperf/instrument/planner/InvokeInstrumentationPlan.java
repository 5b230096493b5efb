package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.PrintWriter;

/**
 * An abstract invoke instrumentation plan
 */
public abstract class InvokeInstrumentationPlan
	extends InstrumentationPlan
{
	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor
	 * 
	 * @param clientType The type of agent the plan is responsible for
	 */
	protected InvokeInstrumentationPlan(ClientType clientType)
	{
		super(clientType);
	}

	/**
	 * Prints the contents of the instrumentation plan to a string
	 */
	public String toString()
	{
		StringBufferWriter out = new StringBufferWriter();
		// A null parent tells the dump there is no enclosing invoke point.
		dumpOn(null, out, "");
		return out.toString();
	}

	/**
	 * Prints the contents of the instrumentation plan to a string
	 * 
	 * @param invokePlan The parent invoke point
	 * 
	 * @return The returned string
	 */
	public String toString(InvokePlan invokePlan)
	{
		StringBufferWriter out = new StringBufferWriter();
		dumpOn(invokePlan, out, "");
		return out.toString();
	}

	/**
	 * Prints the contents of the instrumentation plan to a string
	 * 
	 * @param invokePlan The parent invoke point
	 * @param stringBuffer The string buffer to add to the end of
	 * @param indent The indention string
	 * 
	 * @return The returned string
	 */
	public String toString(
		InvokePlan invokePlan, StringBuffer stringBuffer, String indent)
	{
		StringBufferWriter out =
			new StringBufferWriter(stringBuffer);
		// Output is added to the end of the given buffer, and the returned string may include
		// whatever the buffer already held.
		dumpOn(invokePlan, out, indent);
		return out.toString();
	}

	/**
	 * Prints the contents of the instrumentation plan on the print writer
	 * 
	 * @param invokePlan The invoke parent instrumentation plan
	 * @param out The print writer
	 */
	public void dumpOn(InvokePlan invokePlan, PrintWriter out)
	{
		dumpOn(invokePlan, out, "");
	}

	/**
	 * Prints the contents of the instrumentation plan on the print writer
	 * 
	 * @param invokePlan The invoke parent instrumentation plan
	 * @param out The print writer
	 * @param indent The indention string
	 */
	public abstract void dumpOn(
		InvokePlan invokePlan, PrintWriter out, String indent);
}
