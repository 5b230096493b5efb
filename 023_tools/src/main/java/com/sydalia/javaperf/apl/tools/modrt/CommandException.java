package com.sydalia.javaperf.apl.tools.modrt;

/**
 * Indicates some sort of problem with the user input.
 * 
 */
class CommandException extends Exception {
	
	/**
	 * Construct a new instance of <code>CommandException</code>.
	 */
	public CommandException() {}
}
