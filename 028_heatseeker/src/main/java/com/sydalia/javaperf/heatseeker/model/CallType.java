/*
 * Defines a fixed set of call kinds as shared constants, each identified by a string id that
 * toString returns. Equality and hashing go by that id, and readResolve swaps a deserialized copy
 * for the matching constant, so the constants stay single instances that can be compared with ==.
 */
package com.sydalia.javaperf.heatseeker.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class CallType implements Serializable {
	private CallType (String id) {
		this.id = id;
	}
	
	/**
	 * Deserialization builds a fresh object; returning the constant with an equal id keeps
	 * identity checks working, while an id that matches no constant keeps the new object.
	 */
	private Object readResolve () throws ObjectStreamException {
		if (INTERFACE.equals(this))
			return INTERFACE;
		else if (SPECIAL.equals(this))
			return SPECIAL;
		else if (STATIC.equals(this))
			return STATIC;
		else if (VIRTUAL.equals(this))
			return VIRTUAL;
		else if (REFLECTION.equals(this))
			return REFLECTION;
		else if (CORRELATION.equals(this))
			return CORRELATION;
		else if (MONITORENTER.equals(this)) 
			return MONITORENTER;
		else
			return this;
	}
	
	public int hashCode () {
		return id.hashCode();
	}
	
	public boolean equals (Object other) {
		if (other instanceof CallType)
			return equals((CallType)other);
		else
			return super.equals(other);
	}
	
	public boolean equals (CallType other) {
		if (other == this)
			return true;
		else if (other == null)
			return false;
		else
			return id == other.id || id != null && id.equals(other.id);
	}
	
	public String toString () {
		return id;
	}
	
	public final static CallType INTERFACE = new CallType("interface");
	public final static CallType SPECIAL = new CallType("special");
	public final static CallType STATIC = new CallType("static");
	public final static CallType VIRTUAL = new CallType("virtual");
	public final static CallType REFLECTION = new CallType("reflection");
	public final static CallType CORRELATION = new CallType("correlation");
	/**
	 * Its id differs from the field name: toString gives "synchronized".
	 */
	public final static CallType MONITORENTER = new CallType("synchronized");

	private String id;
	private static final long serialVersionUID = 1L;
}
