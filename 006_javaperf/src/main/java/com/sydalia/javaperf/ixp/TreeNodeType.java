/*
 * Defines three fixed tree node kinds as shared constants, each with an id, a name and an index,
 * and holds them in a read-only list for lookup. The index values 0, 1 and 2 equal the list
 * positions, so findByIndex(i) returns the constant whose index is i. Comparison, equality and
 * hashing all use that index.
 */
package com.sydalia.javaperf.ixp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lists all survey data tree node types.
 */
public final class TreeNodeType {

	private static final long serialVersionUID = 1L;
	
	// ========================================================================
	// PUBLIC VALUE OBJECT SPECIFICATION
	// ========================================================================
		
	/** Instance representing the INVOCATION_TYPE tree node type*/
	public final static TreeNodeType INVOCATION_TYPE = new TreeNodeType("INVOCATION_TYPE", "INVOCATION_TYPE", 0);
	/** Instance representing the METHOD tree node type*/
	public final static TreeNodeType METHOD = new TreeNodeType("METHOD", "METHOD", 1);
	/** Instance representing the PACKAGE tree node type*/
	public final static TreeNodeType PACKAGE = new TreeNodeType("PACKAGE", "PACKAGE", 2);

	/**
	 * Declared after the constants so that it holds them rather than nulls. Its order must stay in
	 * step with the index values for findByIndex to return the matching constant.
	 */
	private static final List values = Collections.unmodifiableList(Arrays.asList(new Object[] {
															INVOCATION_TYPE,
															METHOD,
															PACKAGE
												}));
	
	public static List getValues() {
		return values;
	}
	
	public static TreeNodeType findByIndex(int index) {
		if (index >= 0 && index < values.size()) {
			return (TreeNodeType)values.get(index);
		} else {
			return null;
		}
	}

	/**
	 * The id and name are the same text for every constant, so either string finds the type; for
	 * example, "METHOD" returns METHOD. Matching is case-sensitive, and a null argument gives
	 * null.
	 */
	public static TreeNodeType findByName(String name) {
		Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			TreeNodeType candidate = (TreeNodeType)iterator.next();
			if (candidate != null && candidate.name.equals(name)) {
				return candidate;
			}
		}
		return null;
	}

	
	
	// ========================================================================
	// PUBLIC PROPERTIES
	// ========================================================================
	
    /** Identity*/
	final public String id;
	/** Name*/
	final public String name;
	/** Index*/
	final public int index;

	// ========================================================================
	// CONSTRUCTORS
	// ========================================================================

	private TreeNodeType(String id, String name, int index) {
		this.id = id;
		this.name = name;
		this.index = index;
	}

	// ========================================================================
	// PUBLIC METHODS
	// ========================================================================

	public int compareTo(Object that) {
		int answer;
		if (that == this) {
			answer = 0;
		} else if (that == null) {
			answer = 1;
		} else if (that instanceof TreeNodeType) {
			// Orders by index difference. PACKAGE against INVOCATION_TYPE gives 2 - 0 = 2, which
			// is positive, so PACKAGE sorts after INVOCATION_TYPE.
			answer = index - ((TreeNodeType)that).index;			
		} else {
			answer = getClass().getName().compareTo(that.getClass().getName());
		}
		return answer;
	}

	public boolean equals(Object that) {
		if (that instanceof TreeNodeType) {
			return equals((TreeNodeType)that);
		} else {
			return super.equals(that);
		}
	}

	public boolean equals(TreeNodeType that) {
		boolean answer;
		if (that == this) {
			answer = true;
		} else if (that == null) {
			answer = false;
		} else {
			// Equality depends only on index, which matches hashCode returning that same value.
			answer = (index == that.index);
		}
		return answer;
	}

	public int hashCode() {
		return index;
	}

	public String toString() {
		return name;
	}
}
