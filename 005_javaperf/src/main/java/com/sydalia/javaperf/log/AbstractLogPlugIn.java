package com.sydalia.javaperf.log;

/**
 * @see LogPlugIn
 *
 *         The logging plug-in is derived from this class and implements
 *         the specific callbacks.
 */
public abstract class AbstractLogPlugIn extends LogPlugIn
{
	/**
	 * Subclasses reach the package-private LogPlugIn constructor through this one.
	 */
	protected AbstractLogPlugIn()
	{}
}
