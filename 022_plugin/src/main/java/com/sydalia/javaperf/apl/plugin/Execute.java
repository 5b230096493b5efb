package com.sydalia.javaperf.apl.plugin;

import java.util.List;

/**
 * Command to execute.
 * 
 */
public class Execute {

	/**
	 * Create the Execute object with the specified arguments and
	 * environment.
	 * 
	 * @param	arguments		list of command line arguments
	 * @param	environment		an array of environment <TT>name=value</TT><P>
	 */
	public Execute(List arguments, String[] environment) {
		// The list is copied into a new array, so later changes to the list do not reach this
		// object; a null list throws here.
		this.arguments = (String[]) arguments.toArray(new String[0]);
		this.environment = environment;
	}

	/**
	 * Create the Execute object with the specified arguments and
	 * environment.
	 * 
	 * @param	arguments		list of command line arguments
	 * @param	environment		an array of environment <TT>name=value</TT><P>
	 */
	public Execute(String[] arguments, String[] environment) {
		// The array is kept as given, not copied, so changes made by the caller show through
		// getArguments().
		this.arguments = arguments;
		this.environment = environment;
	}

	/**
	 * Gets command arguments.<P>
	 * 
	 * @return	an array of command arguments (index 0 is executable path or file name)
	 */
	public String[] getArguments() {
		return arguments;
	}

	/**
	 * Gets environment variables.<P>
	 * 
	 * @return	an array of environment <TT>name=value</TT><P>
	 */
	public String[] getEnvironment() {
		return environment;
	}

	/**
	 * Gets a flag.  True if we have to spawn a child process and
	 * replicate all exit/signals on Win32.
	 * 
	 * @return	a flag.<P>
	 */
	public boolean isSpawnAndWaitRequiredOnWin32() {
		return spawnAndWaitRequiredOnWin32;
	}

	/**
	 * Sets a (Win32 only) flag.  When true, a child process is spawned
	 * and all exit/signals are replicated.<P>
	 * 
	 * @param	spawnAndWaitRequiredOnWIN32	whether we should spawn a child process<P>
	 */
	public void setSpawnAndWaitRequiredOnWin32(boolean spawnAndWaitRequiredOnWIN32) {
		this.spawnAndWaitRequiredOnWin32 = spawnAndWaitRequiredOnWIN32;
	}

	/**
	 * For debugging purpose
	 */
	public void log(com.sydalia.javaperf.trace.Trace trace) {
		int c1 = (this.arguments != null ? this.arguments.length : 0);

		for (int i1 = 0; i1 < c1; i1++) {
			// Just dump the command as it is, as it was configured
			// (the environment is dumped separately below).
			trace.log(com.sydalia.javaperf.trace.TraceLevel.DEBUG,
				this, "execute", new Object[] {
					"argument", new Integer(i1),
					this.arguments[i1]});
		}


		// A null environment logs nothing and is not an error.
		c1 = (this.environment != null ? this.environment.length : 0);
		for (int i1 = 0; i1 < c1; i1++) {
			String env = this.environment[i1];

			// Null entries inside the environment array are skipped silently.
			if (env != null) {
				String 	name = env;
				String	value = "";

				// Only the first "=" splits name from value, so "A=b=c" logs name "A" and value
				// "b=c"; an entry with no "=" logs the whole string as name and an empty value.
				int 	ofs = (env != null ? env.indexOf("=") : -1);

				if (ofs >= 0) {
					name = env.substring(0, ofs);
					value = env.substring(ofs + 1);
				}

				trace.log(com.sydalia.javaperf.trace.TraceLevel.DEBUG,
					this, "execute", new Object[] {
						"environment", "name", name, "value", value});
			}
		}

		trace.log(com.sydalia.javaperf.trace.TraceLevel.DEBUG,
			this, "execute", new Object[] {
				"spawnAndWaitRequiredOnWin32",
				Boolean.valueOf(this.spawnAndWaitRequiredOnWin32)});
	} // log()

	/* ........................... PRIVATE PART ............................... */
	private final String[] arguments;
	private final String[] environment;
	/**
	 * Defaults to true, so a child process is spawned on Win32 unless a caller clears the flag.
	 */
	private boolean spawnAndWaitRequiredOnWin32 = true;
} // class Execute
