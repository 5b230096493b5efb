package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Instances of this class represent a type of call that can be made
 * through an invoke instruction.
 *
 */
public final class CallType implements Serializable {
	/**
	 * Returns the call type for a given tag.
	 *
	 * @param tag the tag for which to return the call type.
	 * @return the call type for a given tag,
	 *   or null if not found. 
	 */
	public static CallType findByTag(int tag) {
		CallType callType = null;
		// Tags equal list positions, so a tag outside 0..6 returns null instead of throwing.
		if (tag >= 0
				&& tag < CallType.values.size()) {
			callType = (CallType) CallType.values.get(tag);
		}
		return callType;
	}

	/**
	 * Call type for call correlation methods.
	 */
	public final static CallType CORRELATION = new CallType("CORRELATION", 0);

	/**
	 * Interface method call type.
	 */
	public final static CallType INTERFACE = new CallType("INTERFACE", 1);

	/**
	 * Reflection call type.
	 */
	public final static CallType REFLECTION = new CallType("REFLECTION", 2);

	/**
	 * Special (i.e., constructor or superclass) call type.
	 */
	public final static CallType SPECIAL = new CallType("SPECIAL", 3);

	/**
	 * Static method call type.
	 */
	public final static CallType STATIC = new CallType("STATIC", 4);

	/**
	 * Virtual call type.
	 */
	public final static CallType VIRTUAL = new CallType("VIRTUAL", 5);

	/**
	 * Monitor enter type.
	 */
	public final static CallType MONITORENTER = new CallType("MONITORENTER", 6);

	/**
	 * Returns the values.
	 *
	 * @return the values.
	 */
	public static List getValues() {
		return values;
	}

	/**
	 * Creates a new call type.
	 *
	 * @param name the name of the enum value.
	 * @param tag the tag of the enum value.
	 */
	private CallType(String name, int tag) {
		this.name = name;
		this.tag = tag;
		// The hash is taken from the name so it matches equals(), which compares names.
		this.hashCode = name.hashCode();
	}

	/**
	 * Returns the instance from the list of values corresponding to this deserialized instance.
	 *
	 * @return the instance from the list of values corresponding to this deserialized instance.
	 * @throws ObjectStreamException if an object stream exception occurs.
	 */
	private Object readResolve() throws ObjectStreamException {
		// Deserialization would otherwise create a second instance per value; mapping back to the
		// shared constant keeps the reference comparisons in CallCorrelationMetric.matches
		// working. Unknown names come back as the deserialized object itself.
		int index = values.indexOf(this);
		if (index >= 0) {
			return values.get(index);
		} else {
			return this;
		}
	}

	/**
	 * Returns the hash code for this CallType.
	 *
	 * @return the hash code for this CallType.
	 */
	public int hashCode() {
	    return hashCode;
	}

	/**
	 * Returns true if this call type <i>equals</i> a given object.
	 *
	 * @param object the object to test for equals.
	 * @return true if this call type <i>equals</i> a given object.
	 */
	public boolean equals(Object object) {
		if (object instanceof CallType) {
			return equals((CallType) object);
		} else {
			return super.equals(object);
		}
	}

	/**
	 * Returns true if this call type <i>equals</i> a given call type.
	 *
	 * @param that the call type to compare with.
	 * @return true if this instance <i>equals</i> a given call type.
	 */
	public boolean equals(CallType that) {
		if (that == this) {
			return true;
		}
		if (that == null) {
			return false;
		}
		return Utilities.equals(name, that.name);
	}

	/**
	 * Returns the call type for a given instruction iterator.
	 *
	 * @param instructionIterator instruction iterator at a
	 *   call instruction for which to return the call type.
	 * @return  the call type for a given instruction iterator,
	 *   or null if the instruction is not a call.
	 */
	public static CallType getCallType(ByteCode.InstructionIterator instructionIterator) {
		CallType callType = null;
		switch(instructionIterator.getOpcode()) {
		// Opcode values are the JVM instruction numbers; any other instruction yields null.
		case 185: // invokeinterface
			callType = CallType.INTERFACE;
			break;
		case 183: // invokespecial
			callType = CallType.SPECIAL;
			break;
		case 182: // invokevirtual
			callType = CallType.VIRTUAL;
			break;
		case 184: // invokestatic
			callType = CallType.STATIC;
			break;
		case 194: // monitorenter
			callType = CallType.MONITORENTER;
			break;
		default:
			break;
		}
		return callType;
	}

	/**
	 * Returns a descriptive String representation of this CallType.
	 *
	 * @return a descriptive String representation of this CallType.
	 */
	public String toString() {
		StringBufferWriter stringBufferWriter = new StringBufferWriter();
		dumpOn(stringBufferWriter, "");
		return stringBufferWriter.toString();
	}

	/**
	 * Returns a descriptive String representation of this CallType.
	 *
	 * @param indentation the string of blanks to indent the label.
	 * @return a descriptive String representation of this CallType.
	 */
	public String toString(StringBuffer separatorStringBuffer, String indentation) {
		StringBufferWriter stringBufferWriter =
			new StringBufferWriter(separatorStringBuffer);
		dumpOn(stringBufferWriter, indentation);
		return stringBufferWriter.toString();
	}

	/**
	 * Dump a descriptive String representation of this CallType instance onto a given stream.
	 *
	 * @param printWriter the stream on which to dump the representation.
	 */
	public void dumpOn(PrintWriter printWriter) {
		dumpOn(printWriter, "");
	}

	/**
	 * Dump a descriptive String representation of this CallType instance onto a given stream.
	 *
	 * @param printWriter the stream on which to dump the representation.
	 * @param indentation the string of blanks to indent the label.
	 */
	public void dumpOn(PrintWriter printWriter, String indentation) {
		printWriter.print(name);
	}

	/**
	 * Name of this enum value.
	 */
	public final String name;

	/**
	 * Tag of this enum value.
	 */
	public final int tag;

	/**
	 * Hash code of the associated name.
	 */
	final int hashCode;

	/**
	 * Values of this enum.
	 */
	private static final List values =
		Collections.unmodifiableList(
				Arrays.asList(new Object[] {
						CORRELATION,
						INTERFACE,
						REFLECTION,
						SPECIAL,
						STATIC,
						VIRTUAL,
						MONITORENTER }));

	/**
	 * Serial version.
	 */
	private final static long serialVersionUID = 1;
}
