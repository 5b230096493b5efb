package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

/**
 * Abstract base class for TAC plug ins.
 */
public abstract class TACPlugIn extends AbstractPlugIn {

	/**
	 * Returns an instance of the plug in.
	 * 
	 * @return An instance of <code>TACPlugIn</code>.
	 */
	public static TACPlugIn getInstance() {
		// The cast fails if the plug-in registered under this id is not a TACPlugIn.
		return (TACPlugIn) PlugInManager.getInstance().getPlugIn(
				"com.sydalia.javaperf.tac");
	}

	/**
	 * Package-private so subclasses must live in this package.
	 */
	TACPlugIn() {
	}

}
