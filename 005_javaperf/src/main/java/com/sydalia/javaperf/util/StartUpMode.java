package com.sydalia.javaperf.util;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
  * Instances of this class specify the style of InDepth startup requested
  * in the course of initializing this JVM.  Please see class StartUpConfiguration for
  * a description.  Implemented for use as a Typesafe.Enum.
  * @see StartUpConfiguration
  * @see StaticStartUpConfiguration
  */

public final class StartUpMode implements Serializable {

	private static final long serialVersionUID = 1L;

	public static List getValues() { return values; }

	/**
	  * Indicates that we were unable to determine how we were started.
	  * @see StartUpConfiguration
	  */
	public static final StartUpMode UNKNOWN = new StartUpMode("UNKNOWN");

	/**
	  * Indicates we were started in "*.static" mode.
	  * @see StaticStartUpConfiguration
	  * @see StartUpConfiguration
	  */
	public static final StartUpMode STATIC = new StartUpMode("STATIC");

	/**
	  * Indicates we were started in "*.dynamic" mode.
	  * @see StartUpConfiguration
	  */
	public static final StartUpMode DYNAMIC = new StartUpMode("DYNAMIC");

	/**
	  * Indicates we were started in APL mode.
	  * @see StartUpConfiguration
	  */
	public static final StartUpMode APL = new StartUpMode("APL");

	public static final StartUpMode RT = new StartUpMode("RT");

	public final String name;

	private StartUpMode(String name) { this.name = name; }

	/**
	 * Replaces a deserialized copy with the matching constant so the instances stay unique; an
	 * unknown name keeps the new copy.
	 */
	private Object readResolve() throws ObjectStreamException {
		int index = values.indexOf(this);
		if (index >= 0)
			return values.get(index);
		return this;
	}

	/**
	 * Hash and equality use only the name, so they stay consistent with readResolve matching by
	 * name.
	 */
	public int hashCode() { return name.hashCode(); }

	public boolean equals(Object that) {
		if (that instanceof StartUpMode)
			return equals((StartUpMode)that);
		// Non-StartUpMode objects fall back to identity comparison.
		return super.equals(that);
	}

	public boolean equals(StartUpMode that) {
		if (that == this)
			return true;
		if (that == null)
			return false;
		return Utilities.equals(this.name, that.name);
	}

	public String toString() {
		StringBufferWriter out = new StringBufferWriter();
		dumpOn(out,"");
		return out.toString();
	}

	public String toString(StringBuffer stringBuffer,String indent) {
		StringBufferWriter out = new StringBufferWriter(stringBuffer);
		dumpOn(out,indent);
		return out.toString();
	}

	public void dumpOn(PrintWriter out) { dumpOn(out,""); }
	public void dumpOn(PrintWriter out,String indent) {
		out.print(name);
	}

// PRIVATE

	private static final List values =
		Collections.unmodifiableList(
			Arrays.asList(
				new StartUpMode[] { UNKNOWN, STATIC, DYNAMIC, APL, RT }
			)
		);

} // StartUpMode
