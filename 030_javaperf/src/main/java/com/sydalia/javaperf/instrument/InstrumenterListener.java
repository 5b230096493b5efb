package com.sydalia.javaperf.instrument;

/**
 * Listener interface used to receive class instrumentation events.
 */

public interface InstrumenterListener
{

	/**
	 * Invoked (with the <code>InstrumenterContext</code> from the class instrumentation that occurred recently) from
	 * the instrumentation event-raising code.
	 */
	public void instrumented(InstrumenterContext instrumenterContext);

} // InstrumenterListener
