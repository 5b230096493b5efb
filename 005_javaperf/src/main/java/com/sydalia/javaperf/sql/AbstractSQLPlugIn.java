package com.sydalia.javaperf.sql;

/**
 * @see SQLPlugIn
 * 
 *         All of the Sql instrumentation plugins should
 *         be derived from this class, and implementing the specific
 *         callbacks.
 */
public abstract class AbstractSQLPlugIn extends SQLPlugIn
{
	/**
	 * Subclasses reach the package-private SQLPlugIn constructor through this one.
	 */
	protected AbstractSQLPlugIn()
	{}
}
