package com.sydalia.javaperf.tac;

/**
 * Abstract base class for TAC plug-ins.
 * <p>
 * See {@link com.sydalia.javaperf.tac.TACPlugIn} for details.
 * 
**/

public abstract class AbstractTACPlugIn extends TACPlugIn {

	/** 
	 * Protects direct instantiation.
	**/
	protected AbstractTACPlugIn() {
		// No state of its own; construction is delegated to TACPlugIn.
		super();
	}
}
