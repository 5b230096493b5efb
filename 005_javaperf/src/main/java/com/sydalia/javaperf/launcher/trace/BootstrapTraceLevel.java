package com.sydalia.javaperf.launcher.trace;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
This class represents the level of a Leakseeker bootstrap trace event.
*/
public final class BootstrapTraceLevel {
	
	/**
	A fatal error.
	*/
	public static final BootstrapTraceLevel FATAL = new BootstrapTraceLevel("FATAL", 0);
	
	/**
	A non-fatal error.
	*/
	public static final BootstrapTraceLevel ERROR = new BootstrapTraceLevel("ERROR", 1);
	
	/**
	System information.
	*/
	public static final BootstrapTraceLevel SYSTEM = new BootstrapTraceLevel("SYSTEM", 2);
	
	/**
	A warning.
	*/
	public static final BootstrapTraceLevel WARNING = new BootstrapTraceLevel("WARNING", 3);
	
	/**
	Information.
	*/
	public static final BootstrapTraceLevel INFO = new BootstrapTraceLevel("INFO", 4);
	
	/**
	A debug message.
	*/
	public static final BootstrapTraceLevel DEBUG = new BootstrapTraceLevel("DEBUG", 5);
	
	/**
	A verbose and/or redundant trace.
	*/
	public static final BootstrapTraceLevel VERBOSE = new BootstrapTraceLevel("VERBOSE", 6);
	
	/**
	A diagnostic trace.
	*/
	public static final BootstrapTraceLevel DIAGNOSTIC = new BootstrapTraceLevel("DIAGNOSTIC", 7);
	
	/**
	Get one of the possible loggers.
	@param name the name of the bootstrap trace level to get.
	@return the bootstrap trace level.
	*/
	public static BootstrapTraceLevel findByName(final String name) {
		// The comparison is case-sensitive, and a null name matches nothing, so the result is
		// null.
		for(Iterator iterator = values.iterator(); iterator.hasNext();) {
			final BootstrapTraceLevel level = (BootstrapTraceLevel)iterator.next();
			if(level.name.equals(name)) return level;
		}
		return null;
	}
	
	/**
	All the bootstrap trace levels.
	*/
	private static final List values = Collections.unmodifiableList(Arrays.asList(
		new Object[] { FATAL, ERROR, SYSTEM, WARNING, INFO, DEBUG, VERBOSE, DIAGNOSTIC }
	));
	
	/**
	Create a new bootstrap trace level.
	@param name the name of the bootstrap trace level.
	@param level the numeric level of the bootstrap trace level.
	*/
	private BootstrapTraceLevel(final String name, final int level) {
		// Lower numbers are more severe; BootstrapTrace filters on this number, so it must keep
		// increasing in the order the constants are declared.
		this.name = name;
		this.level = level;
	}
	
	/**
	The name of the bootstrap trace level.
	*/
	public final String name;
	
	/**
	The numeric level of the bootstrap trace level.
	*/
	public final int level;
	
	/**
	See Object#hashCode().
	*/
	public int hashCode() {
		// Hashing by name matches equals, which compares names only.
		return name.hashCode();
	}
	
	/**
	See Object#equals(Object).
	*/
	public boolean equals(final Object that) {
		// Routing to the typed overload keeps equality name-based, whatever the static type of the
		// argument.
		if(that instanceof BootstrapTraceLevel) return equals((BootstrapTraceLevel)that);
		return super.equals(that);
	}
	
	/**
	See Object#equals(Object).
	*/
	public boolean equals(final BootstrapTraceLevel that) {
		if(that == this) return true;
		if(that == null) return false;
		// This reference check covers the case where both names are null; equal literals also take
		// this short path.
		if(this.name == that.name) return true;
		return this.name != null && this.name.equals(that.name);
	}
	
	/**
	See Object#toString().
	*/
	public String toString() {
		return name;
	}
}
