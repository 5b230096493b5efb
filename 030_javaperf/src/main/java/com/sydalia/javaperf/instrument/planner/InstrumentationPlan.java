package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * An instrumentation plan defines how to modify resource content to create
 * new resource content that is instrumented
 */
public abstract class InstrumentationPlan implements Serializable
{
	/**
	 * The serialized form is the enabled flag and the client type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor
	 * 
	 * @param clientType The type of agent the plan is responsible for
	 */
	protected InstrumentationPlan(ClientType clientType)
	{
		this.clientType = clientType;
	}

	/**
	 * Gets the instrumentation plan class
	 */
	public Class getInstrumentationPlanClass()
	{
		return getClass();
	}

	/**
	 * Obtains a hash code for the instrumentation plan.  The implementation
	 * of this method is such that the following holds:<br>
	 * <code>instrumentationPlan1.equals(instrumentationPlan2)</code>
	 * implies that
	 * <code>instrumentationPlan1.hashCode() == instrumentationPlan2.hashCode()</code>
	 * 
	 * @return The hash value for this object
	 */
	public int hashCode()
	{
		// Hashing by class name agrees with equals, which compares only the plan class name; plans
		// with different client types or enabled flags still count as equal.
		return getInstrumentationPlanClass().getName().hashCode();
	}

	/**
	 * Compares this object with the specified object for equality
	 * 
	 * @param that The object being compared with
	 * 
	 * @return true if both are plans of the same plan class, false if not
	 */
	public boolean equals(Object that)
	{
		// A non-plan falls back to identity equality, which is false for any object that is not
		// this one.
		if (that instanceof InstrumentationPlan)
			return equals((InstrumentationPlan)that);
		else
			return super.equals(that);
	}

	/**
	 * Compares this plan with the specified plan for equality
	 * 
	 * @param that The plan being compared with
	 * 
	 * @return true if both plans are of the same plan class, false if not
	 */
	public boolean equals(InstrumentationPlan that)
	{
		if (that == this)
			return true;
		if (that == null)
			return false;
		// Names are compared, not Class objects, so the same plan class loaded by two class
		// loaders still counts as equal.
		return
			getInstrumentationPlanClass().getName().equals(
				that.getInstrumentationPlanClass().getName());
	}

	/**
	 * Determines if the instrumentation plan should be executed
	 * 
	 * @return true if the instrumentation plan should be executed,
	 * false if not
	 */
	public boolean isEnabled()
	{
		return this.enabled;
	}

	/**
	 * Sets if the instrumentation plan should be executed
	 * 
	 * @param enabled true if the instrumentation plan should be executed,
	 * false if not
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Gets the type of agent the plan is responsible for
	 * 
	 * @return The type of agent the plan is responsible for
	 */
	public ClientType getClientType()
	{
		return this.clientType;
	}

	/**
	 * Writes the contents of the plan to the data output stream
	 * 
	 * @param out The data output stream to write the plan on
	 */
	public void write(DataOutputStream out) throws IOException
	{
		// no op
	}

	/**
	 * true if the instrumentation plan should be executed, false if not
	 * 
	 * @serial
	 */
	private boolean enabled = true;

	/**
	 * The type of agent the plan is responsible for
	 * 
	 * @serial
	 */
	private final ClientType clientType;
}
